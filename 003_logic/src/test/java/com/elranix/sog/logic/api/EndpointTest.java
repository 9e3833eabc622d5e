/*
 * Tests Endpoint's multi-access checks over the features of its SchemaAsset after a JSON round
 * trip through Jackson's ObjectMapper, and their answers when there is no asset or no feature.
 */
package com.elranix.sog.logic.api;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elranix.sog.logic.api.min.UserFingerprintMinimal;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;

public class EndpointTest {

    private static UserFingerprintMinimal user(String id) {
        UserFingerprintMinimal u = new UserFingerprintMinimal();
        u.setUserId(id);
        return u;
    }

    private static Endpoint endpointWith(LogicFeature... features) {
        SchemaAsset asset = new SchemaAsset();
        asset.setFeatures(features);
        Endpoint ep = new Endpoint();
        ep.setAsset(asset);
        return ep;
    }

    @Test
    public void multiAccessFeaturesAreFoundByUserCountAndUser() throws Exception {
        LogicFeatureMultiAccess three = new LogicFeatureMultiAccess();
        three.setUsers(new UserFingerprintMinimal[] { user("a"), user("b"), user("c") });
        LogicFeatureMultiAccess two = new LogicFeatureMultiAccess();
        two.setUsers(new UserFingerprintMinimal[] { user("d"), user("e") });
        // The features come back through JSON as the service sends them, keeping their classes.
        ObjectMapper mapper = new ObjectMapper();
        // LogicFeature's @class type info makes each array element come back as its own subclass,
        // so the two LogicFeatureMultiAccess entries keep their users after the round trip.
        Endpoint ep = mapper.readValue(mapper.writeValueAsString(endpointWith(new LogicFeatureTimeDelay(), three, two)), Endpoint.class);

        // The features hold one time-delay feature plus multi-access features of three and two
        // users; counts 2 and 3 are found and 4 matches neither.
        assertTrue(ep.containsMultiAccessFeatures(2));
        assertTrue(ep.containsMultiAccessFeatures(3));
        assertFalse(ep.containsMultiAccessFeatures(4));
        // e belongs to the two-user feature and z to none.
        assertTrue(ep.invalidKeyholderAsValidator("e"));
        assertFalse(ep.invalidKeyholderAsValidator("z"));
    }

    @Test
    public void noAssetOrNoFeaturesIsNeverMultiAccess() {
        // An Endpoint with no asset answers false rather than failing.
        assertFalse(new Endpoint().containsMultiAccessFeatures(0));
        assertFalse(endpointWith().invalidKeyholderAsValidator("a"));
        assertFalse(endpointWith(new LogicFeatureTimeDelay()).containsMultiAccessFeatures(0));
    }
}
