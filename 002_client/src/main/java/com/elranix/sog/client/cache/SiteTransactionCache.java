package com.elranix.sog.client.cache;

import com.elranix.sog.client.exception.FingerprintException;
import com.elranix.sog.client.exception.TransactionException;
import com.elranix.sog.client.pool.HttpPool;
import com.elranix.sog.client.session.GlamSession;
import com.elranix.sog.logic.api.SiteTransactionDetails;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

/**
 * Cache controller class responsible to cache the key transaction log instead of query it in every request
 */
public class SiteTransactionCache{

    private final CacheConfig config;
    private final GlamSession glamSession;
    private final HttpPool httpPool;

    public SiteTransactionCache(CacheConfig config, GlamSession glamSession, HttpPool httpPool) {
        this.config = config;
        this.glamSession = glamSession;
        this.httpPool = httpPool;
    }

    /**
     * @return the ObjectMapper of the current session.
     */
    protected ObjectMapper getObjectMapper() {
        return glamSession.getMapper();
    }

    /**
     * Replaces the file with the given details serialized as JSON.
     *
     * @param file the file to write the data.
     * @param details the data to write in the file.
     */
    protected void cache(File file, List<SiteTransactionDetails> details){
        file.delete();
        try (FileWriter fw = new FileWriter(file.getAbsoluteFile())) {
            ObjectMapper objectMapper = getObjectMapper();
            fw.write(objectMapper.writeValueAsString(details));
        } catch (IOException e) {
            System.out.println("Failed to create new cache "+file.getName());
        }

    }

    /**
     * @return The cache file of the specified key serial number.
     */
    private File transactionCacheFile(int keySerialNo) {
        String cacheFilePath = String.format("%s/%d.json",
                config.getCacheDir(),
                keySerialNo);
        return new File(cacheFilePath);
    }

    /**
     * @return The cache file of the specified key serial number and fingerprint, so that only the
     * same print, which the service has matched, is answered from it.
     */
    private File transactionCacheFile(int keySerialNo, byte[] fingerData) throws IOException {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(fingerData);
            return new File(String.format("%s/%d-%s.json", config.getCacheDir(), keySerialNo, HexFormat.of().formatHex(digest)));
        } catch (NoSuchAlgorithmException ex) {
            throw new IOException(ex);
        }
    }

    /**
     * Find the key transaction log by the key serial number.
     * Will check from the cache first before querying.
     *
     * @param keySerialNo The serial number of the key.
     * @return The key transactions.
     * @throws TransactionException
     * @throws java.io.IOException
     * @throws FingerprintException
     */
    public List<SiteTransactionDetails> findKeyTransactionsBySerial(int keySerialNo) throws TransactionException, IOException, FingerprintException {
        File cacheFile = transactionCacheFile(keySerialNo);

        if(config.isCacheEnabled() && cacheFile.exists()&& !cacheFile.isDirectory() && (System.currentTimeMillis()<cacheFile.lastModified()+config.getTimeout())) {
            ObjectMapper objectMapper = getObjectMapper();
            try {
                String cacheContent = Files.readAllLines(cacheFile.toPath()).get(0);
                List<SiteTransactionDetails> cacheDetails = objectMapper.readValue(cacheContent, new TypeReference<List<SiteTransactionDetails>>() {});
                System.out.println("Using cached schedules");
                return cacheDetails;
            } catch (Exception ex) {
                System.out.println("Failed to parse site transaction cache, fallback to requesting");
                ex.printStackTrace();
            }
        }

        List<SiteTransactionDetails> returned = httpPool.findKeyTransactionsBySerial(glamSession, keySerialNo);

        if (config.isCacheEnabled()) {
            cache(cacheFile, returned);
        }

        return returned;
    }

    /**
     * Main method to run a fingerprint matching and find the key transaction log.
     * Will check from the cache first before querying.
     *
     * @param fingerData The fingerprint data to match.
     * @param keySerialNo The serial number of the key.
     * @return The key transactions.
     * @throws TransactionException
     * @throws java.io.IOException
     * @throws FingerprintException
     */
    public List<SiteTransactionDetails> findKeyTransactionsByFingerprint(byte[] fingerData, Integer keySerialNo) throws TransactionException, IOException, FingerprintException {
        File cacheFile = transactionCacheFile(keySerialNo, fingerData);

        if(config.isCacheEnabled() && cacheFile.exists()&& !cacheFile.isDirectory() && (System.currentTimeMillis()<cacheFile.lastModified()+config.getTimeout())) {
            ObjectMapper objectMapper = getObjectMapper();
            try {
                String cacheContent = Files.readAllLines(cacheFile.toPath()).get(0);
                List<SiteTransactionDetails> cacheDetails = objectMapper.readValue(cacheContent, new TypeReference<List<SiteTransactionDetails>>() {});
                System.out.println("Using cached schedules");
                return cacheDetails;
            } catch (Exception ex) {
                System.out.println("Failed to parse site transaction cache, fallback to requesting");
                ex.printStackTrace();
            }
        }

        List<SiteTransactionDetails> returned = httpPool.findKeyTransactionsByFingerprint(glamSession, fingerData, keySerialNo);

        if (config.isCacheEnabled()) {
            cache(cacheFile, returned);
        }

        return returned;
    }

    /**
     * Delete the cache files of the specified key serial number.
     *
     * @param keySerialNo The serial number of key to delete.
     */
    public void deleteTransactionCache(int keySerialNo){
        if (!config.isCacheEnabled()){
            // Don't perform delete if caching is disable
            return;
        }
        File cacheFile = transactionCacheFile(keySerialNo);
        try{
            if(cacheFile.exists()&&!cacheFile.isDirectory()){
                cacheFile.delete();
            }
            // The caches of this key's prints go too.
            File[] printCacheFiles = new File(config.getCacheDir()).listFiles((dir, name) -> name.startsWith(keySerialNo + "-"));
            if (printCacheFiles != null) {
                for (File printCacheFile : printCacheFiles) {
                    printCacheFile.delete();
                }
            }
        }catch (Exception ex){
            // If the file does not exist or failed to delete, ignoring this.
        }
    }
}
