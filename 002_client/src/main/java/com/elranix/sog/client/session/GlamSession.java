package com.elranix.sog.client.session;

import com.elranix.sog.client.config.GlamConfig;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;
import com.sun.jersey.api.client.filter.HTTPBasicAuthFilter;

import org.codehaus.jackson.jaxrs.JacksonJsonProvider;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * One connection to the glam service: a Jersey client that writes request bodies as JSON with
 * the session's mapper, and the mapper the services read the replies with. A session built with
 * the no-argument constructor has no URL and no credentials until initialize is called.
 */
public class GlamSession {
    private final ObjectMapper m_Mapper;
    private final Client m_Client;
    private String m_Url;

    public GlamSession() {
        this(true);
    }

    private GlamSession(boolean failOnUnknownProperties) {
        m_Mapper = new ObjectMapper();
        m_Mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, failOnUnknownProperties);
        ClientConfig config = new DefaultClientConfig();
        config.getSingletons().add(new JacksonJsonProvider(m_Mapper));
        m_Client = Client.create(config);
    }

    /**
     * Points the session at url. Credentials are sent as HTTP Basic on every request; a null user
     * name gives an unauthenticated session.
     */
    public void initialize(String username, String password, String url) {
        m_Url = url;
        if (username != null) {
            m_Client.addFilter(new HTTPBasicAuthFilter(username, password == null ? "" : password));
        }
    }

    public String getUrl() {
        return m_Url;
    }

    public Client getClient() {
        return m_Client;
    }

    public ObjectMapper getMapper() {
        return m_Mapper;
    }

    public void close() {
        m_Client.destroy();
    }

    /**
     * Holds the configuration of the service every factory session connects to.
     */
    public static class GlamSessionFactory {
        private static GlamConfig m_Config;

        public static synchronized void initialize(GlamConfig config) {
            m_Config = config;
        }

        public static synchronized GlamSession createSession() {
            GlamSession session = new GlamSession(m_Config.failOnUnknownProperties());
            session.initialize(m_Config.getUserName(), m_Config.getPassword(), m_Config.getUrl());
            return session;
        }

        public static synchronized String getUrl() {
            return m_Config == null ? null : m_Config.getUrl();
        }
    }
}
