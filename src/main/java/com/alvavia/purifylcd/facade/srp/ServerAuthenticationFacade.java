/*
 * Serves the device side of SRP-6 login and of a device password, driven by EventBus. Each
 * @Subscribe handler stores the incoming message in mRequest, does the work, and posts an answer
 * wrapped in ApiResponseWrapper with the message's tag and sq copied on. Registration stores a
 * name, salt and verifier in Realm once per name. Step 1 looks the user up, opens an
 * SRP6ServerSession kept per tag in a static map, and returns the salt and B. Step 2 checks the
 * client's A and M1 against that session and returns M2. The session key stays readable through
 * getSessionKey until removeSession drops the entry.
 */
package com.alvavia.purifylcd.facade.srp;

import com.crashlytics.android.Crashlytics;
import com.nimbusds.srp6.SRP6CryptoParams;
import com.nimbusds.srp6.SRP6Exception;
import com.nimbusds.srp6.SRP6ServerSession;
import com.alvavia.models.api.requests.MessageSuperObject;
import com.alvavia.models.api.requests.SrpRegisterRequest;
import com.alvavia.models.api.requests.SrpStep1Request;
import com.alvavia.models.api.requests.SrpStep2Request;
import com.alvavia.models.api.requests.UserAuth;
import com.alvavia.models.api.response.ApiResponseWrapper;
import com.alvavia.purifylcd.application.PurifyApp;
import com.alvavia.purifylcd.db.models.UserPasswordDb;
import com.alvavia.purifylcd.facade.srp.models.UserDb;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.math.BigInteger;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ServerAuthenticationFacade {


    /** The SRP session of each client (the requests' tag), from its step 1. */
    private static final Map<String, SRP6ServerSession> servers = new ConcurrentHashMap<>();
    /**
     * Static and replaceable through setEvenBus, so all instances post replies to the same bus.
     * Handlers are still registered on the default bus by the constructor.
     */
    private static EventBus mEventBus = EventBus.getDefault();
    /** The request being answered: its tag and sq go on the reply. */
    private MessageSuperObject mRequest;

    public ServerAuthenticationFacade() {
        EventBus.getDefault().register(this);
    }

    public void unregister(){
        EventBus.getDefault().unregister(this);
    }

    /**
     * Saves a new UserDb only when no row has u equal to name. A taken name gets a reply with r 0
     * and a message instead. Salt and verifier are stored as given, and login1 later reads them as
     * hex.
     */
    public void register(final String name, final String salt, final String verifier) {
        try (Realm realm = Realm.getDefaultInstance()) {
            final RealmQuery<UserDb> resultsQuery = realm.where(UserDb.class);
            if (resultsQuery != null) {
                resultsQuery.equalTo("u", name);
                RealmResults<UserDb> result = resultsQuery.findAll();
                if (result.isEmpty()) {
                    ((PurifyApp) PurifyApp.getContext()).save(new Realm.Transaction() {
                        @Override
                        public void execute(final Realm realm) {
                            UserDb user = new UserDb(name, salt, verifier);
                            realm.copyToRealmOrUpdate(user);
                            onNewUserRegistered(name);
                        }
                    });
                } else {
                    nameAlreadyRegistered(name);
                    return;
                }
            } else {
                return;
            }
        }
    }

    private void onNewUserRegistered(String name) {
        postEvent(new SrpRegisterRequest(name));
    }

    private void nameAlreadyRegistered(String name) {
        SrpRegisterRequest wrong = new SrpRegisterRequest();
        wrong.setR(0);
        wrong.setRmsg("nameAlreadyRegistered " + name);
        postEvent(wrong);
    }


    /* Step 1 */
    public void login1(String u) {
        try (final Realm realm = Realm.getDefaultInstance()) {
            final RealmQuery<UserDb> resultsQuery = realm.where(UserDb.class);
            if (resultsQuery != null) {
                resultsQuery.equalTo("u", u);
                RealmResults<UserDb> result = resultsQuery.findAll();
                if (result.isEmpty()) {
                    noSuchUser();
                } else {
                    // Only the first match is used; register keeps names unique.
                    UserDb onlyUser = result.get(0);
                    SRP6CryptoParams config = SRP6CryptoParams.getInstance();
                    SRP6ServerSession server = new SRP6ServerSession(config);
                    // Stored under the request's tag before step1 runs, so a later step-2 message
                    // with the same tag finds this session.
                    servers.put(mRequest.getTag(), server);
                    // A null or non-hex stored value decodes to null here rather than throwing.
                    BigInteger v = ServerAuthenticationFacade.decodeToBigInteger(onlyUser.getV());
                    BigInteger s = ServerAuthenticationFacade.decodeToBigInteger(onlyUser.getS());

                    try {
                        // An IllegalArgumentException from step1 becomes a reply with r 0 and the
                        // exception's message.
                        BigInteger B = server.step1(u, s, v);
                        sendStepOneServerResponse(s, B);
                    }catch (IllegalArgumentException e){
                        Crashlytics.logException(e);
                        e.printStackTrace();
                        SrpStep1Request wrong = new SrpStep1Request();
                        wrong.setR(0);
                        wrong.setRmsg(e.getMessage());
                        postEvent(wrong);
                    }
                }
            }
        }
    }

    /* Step 2*/
    public void login2(BigInteger A, BigInteger M1) {
        try {
            // Needs the session that login1 stored under this request's tag. An SRP6Exception,
            // such as one for a wrong M1, gives a reply with r 0 and its message; other exceptions
            // reach the handler's catch.
            BigInteger M2 = servers.get(mRequest.getTag()).step2(A, M1);
            sendStepTwoResponse(M2);
        } catch (SRP6Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            SrpStep2Request wrong = new SrpStep2Request();
            wrong.setR(0);
            wrong.setRmsg(e.getMessage());
            postEvent(wrong);
        }
    }

    private void sendStepTwoResponse(BigInteger M2) {
        postEvent(new SrpStep2Request(M2));
    }

    private void sendStepOneServerResponse(BigInteger s, BigInteger B) {
        postEvent(new SrpStep1Request(B, s));
    }

    /**
     * Copies tag and sq from mRequest so the client can match the reply; this works only after a
     * handler has set mRequest.
     */
    private <T extends MessageSuperObject> void postEvent(T request) {
        request.setTag(mRequest.getTag());
        request.setSq(mRequest.getSq());
        mEventBus.post(new ApiResponseWrapper<>(request));
    }

    public static void setEvenBus(EventBus bus){
        mEventBus = bus;
    }

    private void noSuchUser() {
        SrpStep1Request wrong = new SrpStep1Request();
        wrong.setR(0);
        wrong.setRmsg("User with this name is not registered on the device");
        postEvent(wrong);
    }


    public static BigInteger getSessionKey(String tag) {
        // Reads the key of the session for this tag; true asks the library for the hashed key.
        return servers.get(tag).getSessionKey(true);
    }

    /** Drops the SRP session of a client that has gone. */
    public static void removeSession(String tag) {
        servers.remove(tag);
    }


    /**
     * Parses base-16 text, e.g. "ff" gives 255. Null or non-hex input returns null instead of
     * throwing.
     */
    public static BigInteger decodeToBigInteger(String input) {
        BigInteger value = null;
        try {
            if (input != null)
                value = new BigInteger(input, 16); // base 16 (hex)
        } catch (NumberFormatException e) {
            Crashlytics.logException(e);
        }
        return value;
    }

    @Subscribe
    public synchronized void onRegisterRequest(SrpRegisterRequest request){
        // Like the other handlers, it catches any exception and posts the incoming message back
        // with the exception's message, so a failure still answers the client.
        mRequest = request;
        try {
            register(request.getN(), request.getS(), request.getV());
        }
        catch (Exception e){
            request.setRmsg(e.getMessage());
            postEvent(request);
        }
    }

    @Subscribe
    public synchronized void onStep1Request(SrpStep1Request request){
        mRequest = request;
        try {
            login1(request.getN());
        }
        catch (Exception e){
            request.setRmsg(e.getMessage());
            postEvent(request);
        }
    }

    @Subscribe
    public synchronized void onStep2Request(SrpStep2Request request){
        mRequest = request;
        try {
            login2(request.getA(), request.getM1());
        }
        catch (Exception e){
            request.setRmsg(e.getMessage());
            postEvent(request);
        }
    }

    /**
     * The device password (UserPasswordDb; none stored means no password): pw is checked against
     * it; with cp it becomes nPw, with rp it is removed. The reply carries no password.
     */
    @Subscribe
    public synchronized void onUserAuth(UserAuth request) {
        mRequest = request;
        // Echoes cp and rp, so the client can see which action the reply belongs to.
        UserAuth reply = new UserAuth(null);
        reply.setCp(request.isCp());
        reply.setRp(request.isRp());
        try (Realm realm = Realm.getDefaultInstance()) {
            UserPasswordDb stored = realm.where(UserPasswordDb.class).findFirst();
            // With no stored password, any pw passes, so rp or cp then act without a check.
            // Example: stored "a" and pw "b" gives "wrong password" and nothing changes.
            if (stored != null && !stored.getUserDb().equals(request.getPw())) {
                reply.setRmsg("wrong password");
            } else if (request.isRp()) {
                ((PurifyApp) PurifyApp.getContext()).delete(UserPasswordDb.class);
            } else if (request.isCp()) {
                if (request.getnPw() == null) {
                    reply.setRmsg("no new password");
                } else {
                    ((PurifyApp) PurifyApp.getContext()).save(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            realm.copyToRealmOrUpdate(new UserPasswordDb(request.getnPw()));
                        }
                    });
                }
            }
        }
        // Only messages marked as requests are answered, but the change above happens either way.
        if (request.isRequest()) {
            postEvent(reply);
        }
    }
}
