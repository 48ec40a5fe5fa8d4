package com.alvavia.purifylcd.sequence;

import com.alvavia.models.api.requests.MessageSuperObject;
import com.alvavia.models.api.response.ApiResponseWrapper;
import com.alvavia.purifylcd.communication.eventInterface.OnMessage;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SequenceIdHandler extends OnMessage {


	/**
	 * Keyed by message type, then by tag, holding the last sequence id seen. It is static, so
	 * every handler instance shares it; it is read and written under the class lock, as requests
	 * and answers come on different threads.
	 */
	private static HashMap<Integer, HashMap<String, Integer>> identifierMap = new HashMap<Integer, HashMap<String, Integer>>();


	public static int getSequenceId(MessageSuperObject object,String tag) {

		return getSequence(object.getType(), tag);
	}


	/**
	 * Returns 0 when the type or the tag has no entry. Callers read 0 as "no id known".
	 */
	private static synchronized int getSequence(int type, String tag)
	{
		int i = 0;

		HashMap<String, Integer> thisObjectMap = identifierMap.get(type);

		if(thisObjectMap!=null){

			Integer sequnce = thisObjectMap.get(tag);

			if(sequnce!=null){
				i = sequnce;
			}

		}

		return i;
	}

	public static synchronized void setSequenceIdentifier(int key, int sequenceId, String tag) {

		// A zero id is never stored, because 0 is what a lookup returns for "unknown".
		if(sequenceId!=0) {

			HashMap<String, Integer> thisObjectMap = identifierMap.get(key);

			if (thisObjectMap == null) {
				thisObjectMap = new HashMap<String, Integer>();
			}

			thisObjectMap.put(tag, sequenceId);

			// Put back every time, so that a newly created inner map reaches identifierMap.
			identifierMap.put(key, thisObjectMap);
		}

	}

	public void register(){
		EventBus.getDefault().register(this);
	}
	
	public void unregister(){
		EventBus.getDefault().unregister(this);
	}


	@Override
	protected void write(ApiResponseWrapper object)
	{
		// The response gets the stored id for its type and tag. It is left as it is when none is
		// stored.
		int id =  getSequenceId(object.getResponse(), object.getResponse().getTag());
		if(id!=0) {
			object.getResponse().setSq(id);

		}
	}

	@Override
	@Subscribe(priority=1, threadMode = ThreadMode.POSTING)
    public void onMessage(ApiResponseWrapper rpm) {
		super.onMessage(rpm);

    }
}
