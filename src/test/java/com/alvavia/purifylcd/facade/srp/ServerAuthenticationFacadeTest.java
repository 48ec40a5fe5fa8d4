/*
 * Drives a running app through SRP-6a registration and login over its WebSocket test client, then
 * sends frames sealed with a key derived from the session. The ask helpers stamp each JSON request
 * with a rising sequence number and wait for the reply with the same type and number. login and
 * step2 take the client session through step 1, step 2 and, when the server accepts, step 3. key
 * and encryptedFrame turn an accepted session into the SecretBox key and the framed ciphertext.
 * The app must be started before any client opens, and stopApp tears it down after the test.
 */
package com.alvavia.purifylcd.facade.srp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.alvavia.purifylcd.MainActivity;
import com.alvavia.purifylcd.db.models.UserPasswordDb;
import com.alvavia.purifylcd.facade.ApiTestClient;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nimbusds.srp6.SRP6ClientCredentials;
import com.nimbusds.srp6.SRP6ClientSession;
import com.nimbusds.srp6.SRP6CryptoParams;
import com.nimbusds.srp6.SRP6VerifierGenerator;

import org.abstractj.kalium.crypto.SecretBox;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import io.realm.Realm;

/**
 * A phone registers and logs in with SRP-6a over the WebSocket, then talks in encrypted frames.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerAuthenticationFacadeTest {

    private ActivityController<MainActivity> app;

    private static final SRP6CryptoParams CONFIG = SRP6CryptoParams.getInstance();
    private ApiTestClient phone;
    /**
     * Shared sequence counter for every client. ask increments it before use, so the first request
     * carries 1 and each later one a higher number, which lets await pick out one reply among
     * several.
     */
    private int sq;

    private JsonObject ask(String json) {
        return ask(phone, json);
    }

    private JsonObject ask(ApiTestClient to, String json) {
        int n = ++sq;
        to.send("{\"sq\":" + n + "," + json + "}");
        // The JSON fragment is wrapped in braces and parsed only to read t, so "\"t\":42,..."
        // waits for a type-42 reply. After 5000 ms the wait yields null, and the assertion below
        // turns that into a failure naming the request.
        JsonObject reply = to.await(JsonParser.parseString("{" + json + "}").getAsJsonObject().get("t").getAsInt(), n, 5000);
        assertNotNull(json, reply);
        return reply;
    }

    /** Steps 1 and 2 for the password; the step-2 reply, and the session if it was accepted. */
    private SRP6ClientSession login(String password, JsonObject[] step2) throws Exception {
        SRP6ClientSession client = new SRP6ClientSession();
        client.step1("anna", password);
        // Step 1 sends only the user name. Its reply carries the salt s and the server value b
        // that step 2 needs. The step-2 reply goes out through step2[0] because the method returns
        // the session.
        step2[0] = step2(phone, client, ask("\"t\":42,\"n\":\"anna\""));
        return client;
    }

    /** Step 2 after the step-1 reply; the step-2 reply (the session goes to step 3 if it was accepted). */
    private JsonObject step2(ApiTestClient to, SRP6ClientSession client, JsonObject step1) throws Exception {
        // Computes the client's public value A and proof M1 from the salt and b, using the same
        // default parameters the verifier was generated with.
        SRP6ClientCredentials cred = client.step2(CONFIG, step1.get("s").getAsBigInteger(), step1.get("b").getAsBigInteger());
        JsonObject reply = ask(to, "\"t\":43,\"a\":" + cred.A + ",\"m1\":" + cred.M1);
        // An r of 0 means the proof was accepted. Only then is the server proof m2 checked, which
        // moves the session to STEP_3; a refused reply leaves it short of that step.
        if (reply.get("r").getAsInt() == 0) client.step3(reply.get("m2").getAsBigInteger());
        return reply;
    }

    private static byte[] key(SRP6ClientSession session) throws Exception {
        // Hashing the session key's two's-complement bytes with SHA-256 gives the 32-byte key
        // SecretBox takes.
        return MessageDigest.getInstance("SHA-256").digest(session.getSessionKey(true).toByteArray());
    }

    private byte[] encryptedFrame(SRP6ClientSession session, String json) throws Exception {
        byte[] key = key(session);
        // A 24-byte nonce: the first four bytes hold 1 in big-endian order and the rest are zero.
        byte[] nonce = ByteBuffer.allocate(24).putInt(1).array();
        byte[] cipher = new SecretBox(key).encrypt(nonce, json.getBytes(StandardCharsets.UTF_8));
        // Frame layout: header bytes 'U','B','N',1, then the ciphertext length as a little-endian
        // int, then the ciphertext. A 40-byte ciphertext therefore gives a 48-byte frame, with the
        // ciphertext starting at offset 8.
        return ByteBuffer.allocate(8 + cipher.length).order(ByteOrder.LITTLE_ENDIAN)
                .put(new byte[]{'U', 'B', 'N', 1}).putInt(cipher.length).put(cipher).array();
    }

    @After
    public void stopApp() throws Exception {
        ApiTestClient.stopApp(app);
    }

    @Test
    public void registersLogsInAndTalksEncrypted() throws Exception {
        app = ApiTestClient.startApp();
        phone = ApiTestClient.open();

        // Signum 1 keeps the salt positive, so its hex form below carries no minus sign.
        BigInteger salt = new BigInteger(1, SRP6VerifierGenerator.generateRandomSalt());
        // the salt's bytes as the client session hashes them (toByteArray)
        BigInteger verifier = new SRP6VerifierGenerator(CONFIG).generateVerifier(salt.toByteArray(),
                "anna".getBytes(StandardCharsets.UTF_8), "secret".getBytes(StandardCharsets.UTF_8));
        // Registration sends the name, salt and verifier as hex. An r of 0 and the echoed name
        // confirm that the request was accepted.
        JsonObject registered = ask("\"t\":40,\"n\":\"anna\",\"s\":\"" + salt.toString(16) + "\",\"v\":\"" + verifier.toString(16) + "\"");
        assertEquals(0, registered.get("r").getAsInt());
        assertEquals("anna", registered.get("n").getAsString());

        // an unknown user is refused at step 1, a wrong password at step 2
        assertEquals(1, ask("\"t\":42,\"n\":\"bob\"").get("r").getAsInt());
        // A one-slot array lets login hand back the step-2 reply alongside the session.
        JsonObject[] step2 = new JsonObject[1];
        // A wrong password still gets a step-1 reply; it is refused only when its proof reaches
        // step 2.
        login("wrong", step2);
        assertEquals(1, step2[0].get("r").getAsInt());

        SRP6ClientSession session = login("secret", step2);
        // STEP_3 is reached only after step2 verified the server's m2, so the session key can now
        // be read.
        assertEquals(SRP6ClientSession.State.STEP_3, session.getState());

        // encrypted both ways: set the device password, then a tampered frame gets no answer
        phone.key = key(session);
        // The frame carries its own sequence number because it bypasses ask. The realm check below
        // shows the request stored nPw as the device password.
        phone.send(encryptedFrame(session, "{\"t\":210,\"sq\":50,\"pw\":\"\",\"cp\":true,\"nPw\":\"1234\"}"));
        assertEquals(0, phone.await(210, 50, 5000).get("r").getAsInt());
        // A count of 1 shows that the reply to this frame came back encrypted.
        assertEquals(1, phone.encrypted);
        try (Realm realm = Realm.getDefaultInstance()) {
            assertEquals("1234", realm.where(UserPasswordDb.class).findFirst().getUserDb());
        }
        byte[] tampered = encryptedFrame(session, "{\"t\":210,\"sq\":51,\"pw\":\"1234\"}");
        // Offset 12 lies inside the ciphertext, past the 8-byte header. One flipped bit there
        // fails SecretBox authentication, so no reply is expected within 1500 ms.
        tampered[12] ^= 1;
        phone.send(tampered);
        assertNull(phone.await(210, 51, 1500));

        // the password now guards changes: a wrong one is refused, the right one removes it
        assertEquals(1, ask("\"t\":210,\"pw\":\"0000\",\"rp\":true").get("r").getAsInt());
        assertEquals(0, ask("\"t\":210,\"pw\":\"1234\",\"rp\":true").get("r").getAsInt());
        try (Realm realm = Realm.getDefaultInstance()) {
            assertNull(realm.where(UserPasswordDb.class).findFirst());
        }

        phone.close();

        // two phones log in at once, both taking step 1 before either takes step 2: each keeps its
        // own session, and talks encrypted with its own key
        ApiTestClient one = ApiTestClient.open();
        ApiTestClient two = ApiTestClient.open();
        SRP6ClientSession first = new SRP6ClientSession();
        SRP6ClientSession second = new SRP6ClientSession();
        first.step1("anna", "secret");
        second.step1("anna", "secret");
        // Both step-1 requests are answered before either client takes step 2, so the server holds
        // two pending challenges at once, one per connection.
        JsonObject firstStep1 = ask(one, "\"t\":42,\"n\":\"anna\"");
        JsonObject secondStep1 = ask(two, "\"t\":42,\"n\":\"anna\"");
        assertEquals(0, step2(one, first, firstStep1).get("r").getAsInt());
        assertEquals(0, step2(two, second, secondStep1).get("r").getAsInt());
        // Each client gets the key of its own session. A reply to each frame shows the server
        // decrypted it with that connection's key.
        one.key = key(first);
        two.key = key(second);
        one.send(encryptedFrame(first, "{\"t\":210,\"sq\":60,\"pw\":\"\"}"));
        assertNotNull(one.await(210, 60, 5000));
        two.send(encryptedFrame(second, "{\"t\":210,\"sq\":61,\"pw\":\"\"}"));
        assertNotNull(two.await(210, 61, 5000));
        one.close();
        two.close();
    }
}
