/*
 * Turns incoming JSON messages into typed request objects and posts them on an EventBus. transport
 * reads the message's numeric type id, maps it to a JsonType through getJsonType, and stores the
 * optional "sq" sequence id with SequenceIdHandler. handleType then picks a request class from
 * typeMap by type and by whether the message came from a slave, and postObjectEvent converts, tags
 * and posts the object. Any exception on that path is caught and posted on the same bus as an
 * ErrorResponse inside an ApiResponseWrapper, carrying whatever type, sequence id and tag were
 * known. The bus is one static field shared by every call and can be replaced through setEvenBus.
 */
package com.alvavia.purifylcd.communication.reader;

import com.crashlytics.android.Crashlytics;
import com.google.gson.JsonElement;
import com.alvavia.models.api.requests.AckRequest;
import com.alvavia.models.api.requests.AdbEnabledRequest;
import com.alvavia.models.api.requests.AdoptKey;
import com.alvavia.models.api.requests.BrightnessRequest;
import com.alvavia.models.api.requests.ChannelRequest;
import com.alvavia.models.api.requests.ConnectToMasterRequest;
import com.alvavia.models.api.requests.DisconnectFromMasterRequest;
import com.alvavia.models.api.requests.DismissKeyRequest;
import com.alvavia.models.api.requests.DreamVariantRequest;
import com.alvavia.models.api.requests.FactoryResetRequest;
import com.alvavia.models.api.requests.FilterLifeTime;
import com.alvavia.models.api.requests.GeoSetRequest;
import com.alvavia.models.api.requests.GetCo2HistoryRequest;
import com.alvavia.models.api.requests.GetCoHistoryRequest;
import com.alvavia.models.api.requests.GetDeviceStats;
import com.alvavia.models.api.requests.GetDustHistoryRequest;
import com.alvavia.models.api.requests.GetFullDeviceData;
import com.alvavia.models.api.requests.GetHumidHistoryRequest;
import com.alvavia.models.api.requests.GetSensor;
import com.alvavia.models.api.requests.GetTempHistoryRequest;
import com.alvavia.models.api.requests.GetVocHistoryRequest;
import com.alvavia.models.api.requests.GetWeatherData;
import com.alvavia.models.api.requests.GiveVisibleWifi;
import com.alvavia.models.api.requests.HrRequest;
import com.alvavia.models.api.requests.KeyEnteredRequest;
import com.alvavia.models.api.requests.LedLightStateRequest;
import com.alvavia.models.api.requests.LedSetupRequest;
import com.alvavia.models.api.requests.LogRtcRequest;
import com.alvavia.models.api.requests.MainSensorRequest;
import com.alvavia.models.api.requests.MessageSuperObject;
import com.alvavia.models.api.requests.ModeRequest;
import com.alvavia.models.api.requests.NotifyRequest;
import com.alvavia.models.api.requests.RangeRequest;
import com.alvavia.models.api.requests.RebootRequest;
import com.alvavia.models.api.requests.RemoteOwnerRequest;
import com.alvavia.models.api.requests.ResetToTest;
import com.alvavia.models.api.requests.SetBluetoothStateRequest;
import com.alvavia.models.api.requests.SetMotorDimming;
import com.alvavia.models.api.requests.SetMotorFrequency;
import com.alvavia.models.api.requests.SetTetheringStateRequest;
import com.alvavia.models.api.requests.SetWifiRequest;
import com.alvavia.models.api.requests.ShowKeyRequest;
import com.alvavia.models.api.requests.SilentTime;
import com.alvavia.models.api.requests.SimulateSensors;
import com.alvavia.models.api.requests.SoundRequest;
import com.alvavia.models.api.requests.SrpRegisterRequest;
import com.alvavia.models.api.requests.SrpStep1Request;
import com.alvavia.models.api.requests.SrpStep2Request;
import com.alvavia.models.api.requests.StmData;
import com.alvavia.models.api.requests.TimeRequest;
import com.alvavia.models.api.requests.UpdateRequest;
import com.alvavia.models.api.requests.UpdatingStatus;
import com.alvavia.models.api.requests.UserAuth;
import com.alvavia.models.api.requests.ValueDisplayChangeRequest;
import com.alvavia.models.api.response.ApiResponseWrapper;
import com.alvavia.models.api.response.ErrorResponse;
import com.alvavia.models.commands.JsonType;
import com.alvavia.purifylcd.communication.transformer.ObjectTransformation;
import com.alvavia.purifylcd.logger.Logger;
import com.alvavia.purifylcd.sequence.SequenceIdHandler;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;

public class RequestTransport {

    /**
     * Static, so every transport call, including its error posts, goes to this one bus until
     * setEvenBus replaces it.
     */
    private static EventBus mEventBus = EventBus.getDefault();

    /**
     * Outer key is the message type; inner key is matched against the fromSlave flag in
     * handleType. An entry under true is used for messages from either source, because non-slave
     * messages fall back to it. An entry under false is used only for non-slave messages. A
     * JsonType with no entry here is parsed but dropped without any event or error, so a new
     * message type needs a line in this map.
     */
    private static HashMap<JsonType, HashMap<Boolean, Class<? extends MessageSuperObject>>> typeMap = new HashMap<JsonType, HashMap<Boolean, Class<? extends MessageSuperObject>>>() {{
        put(JsonType.SET_MOTOR_DIMMING, new HashMap<Boolean, Class<? extends MessageSuperObject>>() {{
            put(true, SetMotorDimming.class);
        }});

        put(JsonType.SET_MOTOR_FREQUENCY, new HashMap<Boolean, Class<? extends MessageSuperObject>>() {{
            put(true, SetMotorFrequency.class);
        }});

        put(JsonType.GET_SENSOR, new HashMap<Boolean, Class<? extends MessageSuperObject>>() {{
            put(true, GetSensor.class);
        }});

        put(JsonType.MODE_REQUEST, new HashMap<Boolean, Class<? extends MessageSuperObject>>() {{
            put(true, ModeRequest.class);
        }});

        put(JsonType.SIMULATE_SENSORS, new HashMap<Boolean, Class<? extends MessageSuperObject>>() {{
            put(true, SimulateSensors.class);
        }});

        // Registered under false only, so an SRP message arriving with fromSlave true finds no
        // class and is ignored.
        put(JsonType.SRP_REGISTER, new HashMap<Boolean, Class<? extends MessageSuperObject>>() {{
            put(false, SrpRegisterRequest.class);
        }});

        put(JsonType.SRP_STEP1_REQUEST, new HashMap<Boolean, Class<? extends MessageSuperObject>>() {{
            put(false, SrpStep1Request.class);
        }});

        put(JsonType.SRP_STEP2_REQUEST, new HashMap<Boolean, Class<? extends MessageSuperObject>>() {{
            put(false, SrpStep2Request.class);
        }});

        put(JsonType.GET_DEVICE_FULL_DATA, new HashMap<Boolean, Class<? extends MessageSuperObject>>() {{
            put(true, GetFullDeviceData.class);
        }});

        put(JsonType.CONNECT_TO_MASTER_REQUEST, new HashMap<Boolean, Class<? extends MessageSuperObject>>() {{
            put(false, ConnectToMasterRequest.class);
        }});

        put(JsonType.DISCONNECT_FROM_MASTER_REQUEST, new HashMap<Boolean, Class<? extends MessageSuperObject>>() {{
            put(false, DisconnectFromMasterRequest.class);
        }});

        put(JsonType.SET_BLUETOOTH_STATE_REQUEST, new HashMap<Boolean, Class<? extends MessageSuperObject>>() {{
            put(false, SetBluetoothStateRequest.class);
        }});

        put(JsonType.SET_TETHERING_STATE_REQUEST, new HashMap<Boolean, Class<? extends MessageSuperObject>>() {{
            put(false, SetTetheringStateRequest.class);
        }});

        put(JsonType.SET_WIFI_REQUEST, new HashMap<Boolean, Class<? extends MessageSuperObject>>() {{
            put(false, SetWifiRequest.class);
        }});

        put(JsonType.GET_VOC_HISTORY_REQUEST, new HashMap<Boolean, Class<? extends MessageSuperObject>>() {{
            put(false, GetVocHistoryRequest.class);
        }});

        put(JsonType.GET_DUST_HISTORY_REQUEST, new HashMap<Boolean, Class<? extends MessageSuperObject>>() {{
            put(false, GetDustHistoryRequest.class);
        }});

        put(JsonType.GET_CO2_HISTORY_REQUEST, new HashMap<Boolean, Class<? extends MessageSuperObject>>() {{
            put(false, GetCo2HistoryRequest.class);
        }});

        put(JsonType.GET_CO_HISTORY_REQUEST, new HashMap<Boolean, Class<? extends MessageSuperObject>>() {{
            put(false, GetCoHistoryRequest.class);
        }});

        put(JsonType.GET_TEMP_HISTORY_REQUEST, new HashMap<Boolean, Class<? extends MessageSuperObject>>() {{
            put(false, GetTempHistoryRequest.class);
        }});

        put(JsonType.GET_HUMID_HISTORY_REQUEST, new HashMap<Boolean, Class<? extends MessageSuperObject>>() {{
            put(false, GetHumidHistoryRequest.class);
        }});

        put(JsonType.SHOW_KEY_REQUEST, new HashMap<Boolean, Class<? extends MessageSuperObject>>() {{
            put(false, ShowKeyRequest.class);
        }});

        put(JsonType.DISMISS_KEY_REQUEST, new HashMap<Boolean, Class<? extends MessageSuperObject>>() {{
            put(false, DismissKeyRequest.class);
        }});

        put(JsonType.KEY_ENTERED_REQUEST, new HashMap<Boolean, Class<? extends MessageSuperObject>>() {{
            put(false, KeyEnteredRequest.class);
        }});

        put(JsonType.NOTIFY_REQUEST, new HashMap<Boolean, Class<? extends MessageSuperObject>>() {{
            put(false, NotifyRequest.class);
        }});

        put(JsonType.HR_REQUEST, new HashMap<Boolean, Class<? extends MessageSuperObject>>() {{
            put(true, HrRequest.class);
        }});

        put(JsonType.RANGE_REQUEST, new HashMap<Boolean, Class<? extends MessageSuperObject>>() {{
            put(true, RangeRequest.class);
        }});

        put(JsonType.ADOPT_KEY, new HashMap<Boolean, Class<? extends MessageSuperObject>>() {{
            put(false, AdoptKey.class);
        }});

        put(JsonType.UPDATE, new HashMap<Boolean, Class<? extends MessageSuperObject>>() {{
            put(false, UpdateRequest.class);
        }});

        put(JsonType.UPDATING, new HashMap<Boolean, Class<? extends MessageSuperObject>>() {{
            put(false, UpdatingStatus.class);
        }});

        put(JsonType.TIME, new HashMap<Boolean, Class<? extends MessageSuperObject>>() {{
            put(true, TimeRequest.class);
        }});

        put(JsonType.LCD, new HashMap<Boolean, Class<? extends MessageSuperObject>>() {{
            put(false, BrightnessRequest.class);
        }});

        put(JsonType.SILENT_TIME, new HashMap<Boolean, Class<? extends MessageSuperObject>>() {{
            put(true, SilentTime.class);
        }});

        put(JsonType.VISIBLE_WIFI, new HashMap<Boolean, Class<? extends MessageSuperObject>>() {{
            put(false, GiveVisibleWifi.class);
        }});

        put(JsonType.MAIN_SENSOR, new HashMap<Boolean, Class<? extends MessageSuperObject>>() {{
            put(false, MainSensorRequest.class);
        }});

        put(JsonType.LED, new HashMap<Boolean, Class<? extends MessageSuperObject>>() {{
            put(false, LedLightStateRequest.class);
        }});

        put(JsonType.SOUND, new HashMap<Boolean, Class<? extends MessageSuperObject>>() {{
            put(false, SoundRequest.class);
        }});

        put(JsonType.FILTER_TIME, new HashMap<Boolean, Class<? extends MessageSuperObject>>() {{
            put(false, FilterLifeTime.class);
        }});

        put(JsonType.USER_AUTH, new HashMap<Boolean, Class<? extends MessageSuperObject>>() {{
            put(false, UserAuth.class);
        }});

        put(JsonType.REBOOT, new HashMap<Boolean, Class<? extends MessageSuperObject>>() {{
            put(false, RebootRequest.class);
        }});

        put(JsonType.FACTORY_RESET, new HashMap<Boolean, Class<? extends MessageSuperObject>>() {{
            put(false, FactoryResetRequest.class);
        }});

        put(JsonType.VALUE_DISPLAY, new HashMap<Boolean, Class<? extends MessageSuperObject>>() {{
            put(false, ValueDisplayChangeRequest.class);
        }});

        put(JsonType.CHANNEL, new HashMap<Boolean, Class<? extends MessageSuperObject>>() {{
            put(false, ChannelRequest.class);
        }});

        put(JsonType.DEVICE_STATS, new HashMap<Boolean, Class<? extends MessageSuperObject>>() {{
            put(false, GetDeviceStats.class);
        }});

        put(JsonType.DREAM, new HashMap<Boolean, Class<? extends MessageSuperObject>>() {{
            put(false, DreamVariantRequest.class);
        }});

        put(JsonType.SETUP_LED, new HashMap<Boolean, Class<? extends MessageSuperObject>>() {{
            put(false, LedSetupRequest.class);
        }});

        put(JsonType.ACK, new HashMap<Boolean, Class<? extends MessageSuperObject>>() {{
            put(false, AckRequest.class);
        }});

        put(JsonType.GEO_SET_REQUEST, new HashMap<Boolean, Class<? extends MessageSuperObject>>() {{
            put(false, GeoSetRequest.class);
        }});

        put(JsonType.GET_WEATHER_DATA, new HashMap<Boolean, Class<? extends MessageSuperObject>>() {{
            put(false, GetWeatherData.class);
        }});

        put(JsonType.OWNER, new HashMap<Boolean, Class<? extends MessageSuperObject>>() {{
            put(false, RemoteOwnerRequest.class);
        }});

        put(JsonType.LOG_RTC, new HashMap<Boolean, Class<? extends MessageSuperObject>>() {{
            put(false, LogRtcRequest.class);
        }});

        put(JsonType.GET_STM_DATA, new HashMap<Boolean, Class<? extends MessageSuperObject>>() {{
            put(true, StmData.class);
        }});

        put(JsonType.ADB_ENABLED, new HashMap<Boolean, Class<? extends MessageSuperObject>>() {{
            put(true, AdbEnabledRequest.class);
        }});

        put(JsonType.RESET_TO_TEST, new HashMap<Boolean, Class<? extends MessageSuperObject>>() {{
            put(true, ResetToTest.class);
        }});
    }};

    /**
     * Treats the message as not from a slave, so both false and true entries in typeMap can match.
     */
    public static void transport(JsonElement elem, String tag){
        transport(elem, false, tag);
    }

    public static void transport(JsonElement elem, boolean fromSlave, String tag){
        // Declared outside the try so the catch can report them; 0 means no usable sequence id was
        // read.
        int seqId = 0;
        JsonType resultType = null;

        try{
            resultType = getJsonType(elem);

            // An absent, non-numeric or unknown type becomes an exception so the error path
            // reports it; the error then has no type set.
            if(resultType == null){
                Logger.LogMsg("TRANSPORT: NO VALID TYPE");
                throw new Exception("No valid type");
            }

            String seqFieldName = "sq";

            // A missing "sq" leaves seqId at 0. An "sq" that is an explicit JSON null, an object
            // or an array makes getAsJsonPrimitive throw, which ends in an error response. A
            // string "sq" is ignored.
            JsonElement seqIdJson = elem.getAsJsonObject().get(seqFieldName);

            if(seqIdJson != null && seqIdJson.getAsJsonPrimitive().isNumber()){
                seqId = seqIdJson.getAsInt();
            }

            // Stored before handleType posts the event, so the value is already recorded by the
            // time the post reaches any subscriber. When the message has no sq, 0 is stored.
            SequenceIdHandler.setSequenceIdentifier(resultType.getId(), seqId, tag);

            handleType(elem, resultType, fromSlave, tag);
        } catch (Exception e) {
            e.printStackTrace();

            // Reporting is wrapped on its own so that a failure inside Crashlytics cannot stop the
            // error event from being posted.
            try {
                Crashlytics.logException(e);
            } catch (Exception crashlyticsException) {
                crashlyticsException.printStackTrace();
            }

            // The exception message can be null, for example for a NullPointerException, and the
            // same message is used for both the constructor and rmsg.
            ErrorResponse error = new ErrorResponse(e.getMessage());

            if (resultType != null) {
                error.setType(resultType);
            }

            // A message that really carried sq 0 is indistinguishable from one with no sq, so
            // neither gets a sequence id on the error.
            if (seqId != 0) {
                error.setSq(seqId);
            }

            error.setRmsg(e.getMessage());
            error.setTag(tag);

            // Wrapped so subscribers for ApiResponseWrapper receive failures on the same bus that
            // normal requests use.
            mEventBus.post(new ApiResponseWrapper<>(error));
        }
    }

    /**
     * Looks up the class first under the exact fromSlave value. Example: GET_SENSOR stores only
     * true; a non-slave message tries false, gets null, falls back to true and posts a GetSensor.
     * SRP_REGISTER stores only false; a slave message gets null for true, no fallback applies, and
     * nothing is posted.
     */
    private static void handleType(JsonElement elem, JsonType resultType, boolean fromSlave, String tag){
        HashMap<Boolean, Class<? extends MessageSuperObject>> typeValue = typeMap.get(resultType);

        if (typeValue != null) {
            Class<? extends MessageSuperObject> resultObject = typeValue.get(fromSlave);

            // Fallback runs only for non-slave messages; slave messages never use false entries.
            if (!fromSlave && resultObject == null) {
                resultObject = typeValue.get(true);
            }

            // No matching class means the message is silently dropped: no event and no error
            // response.
            if (resultObject != null) {
                postObjectEvent(elem, resultObject, tag);
            }
        }
    }

    /**
     * Runs inside transport's try, so a conversion exception here, or a null result making setTag
     * throw, is reported as an ErrorResponse rather than escaping.
     */
    private static void postObjectEvent(JsonElement elem, Class<? extends MessageSuperObject> classOfResult, String tag){
        MessageSuperObject obj = ObjectTransformation.getObject(elem, classOfResult);
        // The tag from the transport call travels with the object so subscribers can tell the
        // message's source.
        obj.setTag(tag);
        mEventBus.post(obj);
    }

    /**
     * Swaps the static bus for every later call, both request events and error responses.
     */
    public static void setEvenBus(EventBus bus){
        mEventBus = bus;
    }

    /**
     * Reads the field named by JsonType.getTypeName() and scans all JsonType constants for the
     * first whose getId equals that integer. Returns null when the field is absent, not a number,
     * or matches no constant; for example an id that no constant returns from getId yields null,
     * which transport turns into "No valid type". A non-object element makes getAsJsonObject throw
     * instead of returning null.
     */
    public static JsonType getJsonType(JsonElement elem) {
        JsonElement typeName = elem.getAsJsonObject().get(JsonType.getTypeName());

        if (typeName != null) {
            // getAsJsonPrimitive throws if the type field is an explicit JSON null, an object or
            // an array, so only primitives reach the number check.
            if (typeName.getAsJsonPrimitive().isNumber()) {
                int typeId = typeName.getAsInt();

                JsonType[] values = JsonType.values();
                for (JsonType val : values) {
                    if (val.getId() == typeId) {
                        return val;
                    }
                }

                return null;
            } else {
                // A string or boolean type is only logged and then falls through to the null
                // return below.
                Logger.LogMsg("TRANSPORT: TYPE NEEDS INT");
            }
        }

        return null;
    }
}
