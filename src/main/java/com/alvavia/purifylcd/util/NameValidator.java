/*
 * Checks home and room names and returns the message of the first rule broken, or null when every
 * name passes. validateHomeRoomRequest checks that the request's required parts are present, then
 * runs validateString on each home name followed by that home's room names.
 */
package com.alvavia.purifylcd.util;

import com.alvavia.purifylcd.db.models.DbHome;
import com.alvavia.purifylcd.db.models.DbRoom;
import com.alvavia.purifylcd.db.models.SaveDbRoomsRequest;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NameValidator {

	public static final String LONG_ERROR = "Name longer than maximum.";
	public static final String SHORT_ERROR = "Name shorter than minimum.";
	public static final String PROHIBITED_CHARACTERS = "Name contains prohibited characters.";
	public static final String PROHIBITED_CHARACTERS_START = "Name does not start with valid characters.";
	public static final String PROHIBITED_CHARACTERS_END = "Name does not end with valid characters.";
	public static final String NULL_ERROR = "Nil parameter specified.";

	public static final String MANDATORY_FIELDS = "empty mandatory fields";

	/**
	 * Matches any character other than a letter, a digit, whitespace or a comma; \p{L} and \p{N}
	 * are Unicode classes, so letters and digits of any script are accepted.
	 */
	private static Pattern homeNameRegex = Pattern.compile( "[^\\p{L}\\p{N}\\s,]" );
	/**
	 * The start and end patterns demand a letter or digit at each end, so leading or trailing
	 * spaces and commas are refused.
	 */
	private static Pattern homeNameStartRegex = Pattern.compile( "^[^\\p{L}\\p{N}]" );
	private static Pattern homeNameEndRegex = Pattern.compile( "[^\\p{L}\\p{N}]$" );

	public static final String HOME_TO_INDEX = "selected home index error";
	public static final String ROOM_TO_INDEX = "selected room index error";


	/**
	 * Returns MANDATORY_FIELDS when the request, its getSh value or its home list is missing, or
	 * the home list is empty; otherwise it stops at the first failing name.
	 */
	public static String validateHomeRoomRequest(SaveDbRoomsRequest saveDbRoomsRequest){

		if(saveDbRoomsRequest == null || saveDbRoomsRequest.getSh() == null ||
				saveDbRoomsRequest.getP() == null || saveDbRoomsRequest.getP().isEmpty() ){

			return MANDATORY_FIELDS;

		}


		for(DbHome dbHome: saveDbRoomsRequest.getP()){

			String errorString = validateString(dbHome.getN());

			if(errorString!= null)
			{
				return errorString;
			}

			for(DbRoom dbRoom: dbHome.getR()){

				errorString = validateString(dbRoom.getN());

				if(errorString!= null)
				{
					return errorString;
				}

			}

		}

		return null;

	}

	/**
	 * Rules are checked in order: null, blank after trimming, more than 25 characters counting
	 * surrounding spaces, a forbidden character, then a bad first or last character. For example,
	 * " Home" passes the early checks but fails the start rule, and "Hall," fails the end rule.
	 */
	public static String validateString(String stringToValidate){

		String error = null;

		if(stringToValidate == null)
		{
			error = NULL_ERROR;

			return error;
		}

		String trimmed = stringToValidate.trim();

		if(trimmed.length() <= 0)
		{
			error = SHORT_ERROR;

			return error;
		}

		// Length is measured on the untrimmed string, so surrounding spaces count toward the
		// 25-character limit.
		if(stringToValidate.length()>25)
		{
			error = LONG_ERROR;

			return error;
		}

		Matcher matcher = homeNameRegex.matcher(stringToValidate);

		if( matcher.find() )
		{
			error = PROHIBITED_CHARACTERS;

			return error;
		}

		matcher = homeNameStartRegex.matcher(stringToValidate);

		if( matcher.find() )
		{
			error = PROHIBITED_CHARACTERS_START;

			return error;
		}

		matcher = homeNameEndRegex.matcher(stringToValidate);

		if( matcher.find() )
		{
			error = PROHIBITED_CHARACTERS_END;

			return error;
		}

		return error;
	}


}
