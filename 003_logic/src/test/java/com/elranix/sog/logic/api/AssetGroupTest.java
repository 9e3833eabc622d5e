/*
 * Checks that AssetGroup and AssetGroupCreate bind in one JAXBContext, and that a create form with
 * a name and an asset id survives marshalling to XML and back.
 */
package com.elranix.sog.logic.api;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.bind.JAXBContext;

import org.junit.Test;

public class AssetGroupTest {

    @Test
    public void groupAndCreateFormBindInOneContext() throws Exception {
        // JAXBContext.newInstance throws if the two classes' mappings clash, so building this
        // context is part of the test.
        JAXBContext context = JAXBContext.newInstance(AssetGroup.class, AssetGroupCreate.class);
        AssetGroupCreate create = new AssetGroupCreate();
        create.setName("Vault");
        create.setAssetId(7);
        StringWriter xml = new StringWriter();
        context.createMarshaller().marshal(create, xml);
        AssetGroupCreate back = (AssetGroupCreate) context.createUnmarshaller().unmarshal(new StringReader(xml.toString()));
        assertEquals("Vault", back.getName());
        assertEquals(Integer.valueOf(7), back.getAssetId());
    }
}
