/*
 * Holds a user profile and its questionnaire data, and converts it between JSON, an Android Parcel
 * and back. JSON input is read through the JSONObject constructors, and toJSONObject writes it out
 * again with every key present. The Parcel constructor and writeToParcel of each class must read
 * and write the same fields in the same order. User and QuestionnaireAnswer pass their JSON-backed
 * fields through a parcel as JSON text and parse them again on read, so a bad string turns only
 * that field into null. QuestionnaireAnswer stores every answer as an array and keeps a flag so
 * that a single answer is written back as a plain string.
 */
package ly.warp.sdk.io.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.constants.WarpConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * User is a Parcelable and Serializable model; both parcel paths and both JSON paths must list the
 * same set of fields.
 */
public class User implements Parcelable, Serializable
{
	/**
	 * A fixed serial id for Serializable streams; changing it makes instances written with the old
	 * id unreadable.
	 */
	private static final long			serialVersionUID		= -4754964462459705285L;

	/**
	 * The JSON key names are shared by the JSON constructor and toJSONObject, so renaming one
	 * changes both the accepted input and the produced output.
	 */
	private static final String	CONSUMER_METADATA		= "consumer_metadata";
	private static final String	ELIGIBILITY_TYPE		= "eligibility_type";
	private static final String	EMAIL								= "email";
	private static final String	FAVORITE_COUPONSETS	= "favorite_couponsets";
	private static final String	IS_ELIGIBLE					= "is_eligible";
	private static final String	MSISDN							= "msisdn";
	private static final String	PROFILE_METADATA		= "profile_metadata";
	private static final String	QUESTIONNAIRE				= "questionnaire";
	private static final String	QUESTIONNAIRE_ANSWERS	= "questionnaire_answers";
	private static final String	USER_ANSWERS				= "user_answers";
	private static final String	USER_ID							= "user_id";
	private static final String	USER_SEGMENTS				= "user_segments";
	private static final String	UUID								= "uuid";

	/**
	 * Null here means the key was absent, was JSON null or held a value of the wrong type;
	 * toJSONObject writes such fields back as JSONObject.NULL.
	 */
	private JSONObject					consumerMetadata		= null;
	private String							eligibilityType			= null;
	private String							email								= null;
	private JSONArray						favoriteCouponsets	= null;
	private boolean							isEligible					= false;
	private String							msisdn							= null;
	private String							profileMetadata			= null;
	private Questionnaire				questionnaire				= null;
	private ArrayList<QuestionnaireAnswer>	questionnaireAnswers	= null;
	private JSONObject					userAnswers				= null;
	private String							userId							= null;
	private JSONArray						userSegments				= null;
	private String							uuid								= null;

	/**
	 * Returns the String value associated with <code>key</code> in the
	 * <code>json</code> param. If there is no mapping for <code>key</code> or if
	 * the value mapped to <code>key</code> is <code>JSONObject.NULL</code>, it
	 * returns <code>null</code>.
	 */
	private static String optNullableString(JSONObject json, String key)
	{
		// isNull is true both for a missing key and for JSONObject.NULL, so neither case ends up
		// as the optString fallback or as a text form of null.
		return json.isNull(key) ? null : json.optString(key);
	}

	/**
	 * Every field keeps its declared default: null, or false for isEligible.
	 */
	public User()
	{
		super();
	}

	public User(String json) throws JSONException
	{
		// The text is parsed before any field is set, so malformed JSON throws JSONException and
		// no User is built.
		this(new JSONObject(json));
	}

	/**
	 * A null json gives an all-default user. Keys with the wrong type become null because
	 * optJSONObject and optJSONArray return null on a mismatch.
	 */
	public User(JSONObject json)
	{
		if(json != null)
		{
			consumerMetadata = json.optJSONObject(CONSUMER_METADATA);
			eligibilityType = optNullableString(json, ELIGIBILITY_TYPE);
			email = optNullableString(json, EMAIL);
			favoriteCouponsets = json.optJSONArray(FAVORITE_COUPONSETS);
			// A missing key gives false.
			isEligible = json.optBoolean(IS_ELIGIBLE);
			msisdn = optNullableString(json, MSISDN);
			profileMetadata = optNullableString(json, PROFILE_METADATA);
			// If the value is present but is not an object, optJSONObject returns null and the
			// Questionnaire built from it has a null id and a null questions list.
			questionnaire = json.isNull(QUESTIONNAIRE) ? null : new Questionnaire(json.optJSONObject(QUESTIONNAIRE));
			// Entries that are not objects are skipped, so [{"question_id":3,"answer":"a"},5]
			// yields one answer. An empty array yields an empty list, while a missing key leaves
			// the field null.
			final JSONArray answersArr = json.optJSONArray(QUESTIONNAIRE_ANSWERS);
			if(answersArr != null)
			{
				questionnaireAnswers = new ArrayList<QuestionnaireAnswer>();
				for(int i = 0; i < answersArr.length(); i++)
				{
					final JSONObject answerJson = answersArr.optJSONObject(i);
					if(answerJson != null)
						questionnaireAnswers.add(new QuestionnaireAnswer(answerJson));
				}
			}
			else
			{
				questionnaireAnswers = null;
			}
			userAnswers = json.optJSONObject(USER_ANSWERS);
			userId = optNullableString(json, USER_ID);
			userSegments = json.optJSONArray(USER_SEGMENTS);
			uuid = optNullableString(json, UUID);
		}
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them: six strings with the
	 * eligibility byte third, then six JSON-backed fields as text. Any change on one side must be
	 * made on the other.
	 */
	public User(Parcel source)
	{
		eligibilityType = source.readString();
		email = source.readString();
		// writeToParcel stores the flag as 1 or 0.
		isEligible = source.readByte() != 0; // false if 0
		msisdn = source.readString();
		profileMetadata = source.readString();
		userId = source.readString();
		uuid = source.readString();
		// readString runs before parsing, so even when parsing fails the parcel has moved past
		// this field and later reads stay aligned.
		try
		{
			final String consumerMetadataStr = source.readString();
			consumerMetadata = consumerMetadataStr != null ? new JSONObject(consumerMetadataStr) : null;
		}
		catch(final JSONException e)
		{
			consumerMetadata = null;
		}
		try
		{
			final String favoriteCouponsetsStr = source.readString();
			favoriteCouponsets = favoriteCouponsetsStr != null ? new JSONArray(favoriteCouponsetsStr) : null;
		}
		catch(final JSONException e)
		{
			favoriteCouponsets = null;
		}
		try
		{
			final String questionnaireStr = source.readString();
			questionnaire = questionnaireStr != null ? new Questionnaire(new JSONObject(questionnaireStr)) : null;
		}
		catch(final JSONException e)
		{
			questionnaire = null;
		}
		try
		{
			// The answers arrive as a JSON array of QuestionnaireAnswer.toJSONObject results and
			// are rebuilt through the JSON constructor. isSingleAnswer is therefore recovered from
			// whether each "answer" is a string or an array.
			final String questionnaireAnswersStr = source.readString();
			if(questionnaireAnswersStr != null)
			{
				questionnaireAnswers = new ArrayList<QuestionnaireAnswer>();
				final JSONArray answersArr = new JSONArray(questionnaireAnswersStr);
				for(int i = 0; i < answersArr.length(); i++)
				{
					final JSONObject answerJson = answersArr.optJSONObject(i);
					if(answerJson != null)
						questionnaireAnswers.add(new QuestionnaireAnswer(answerJson));
				}
			}
			else
			{
				questionnaireAnswers = null;
			}
		}
		catch(final JSONException e)
		{
			// The parse on the array text runs before any element is added, so on failure the
			// field becomes null rather than a partial list.
			questionnaireAnswers = null;
		}
		try
		{
			final String userAnswersStr = source.readString();
			userAnswers = userAnswersStr != null ? new JSONObject(userAnswersStr) : null;
		}
		catch(final JSONException e)
		{
			userAnswers = null;
		}
		try
		{
			final String userSegmentsStr = source.readString();
			userSegments = userSegmentsStr != null ? new JSONArray(userSegmentsStr) : null;
		}
		catch(final JSONException e)
		{
			userSegments = null;
		}
	}

	@Override
	public int describeContents()
	{
		// Zero means the parcel contains no file descriptors.
		return 0;
	}

	/**
	 * The write order here is the contract with User(Parcel); flags are not used. Nested objects
	 * are written as JSON text rather than through their own Parcelable code.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(eligibilityType);
		dest.writeString(email);
		dest.writeByte((byte) (isEligible ? 1 : 0));
		dest.writeString(msisdn);
		dest.writeString(profileMetadata);
		dest.writeString(userId);
		dest.writeString(uuid);
		dest.writeString(consumerMetadata != null ? consumerMetadata.toString() : null);
		dest.writeString(favoriteCouponsets != null ? favoriteCouponsets.toString() : null);
		// Read back through Questionnaire(JSONObject), so the questionnaire round trip relies on
		// that class's toJSONObject and JSON constructor agreeing.
		dest.writeString(questionnaire != null ? questionnaire.toJSONObject().toString() : null);
		// A null list writes a null string and reads back as null; an empty list writes "[]" and
		// reads back as an empty list.
		if(questionnaireAnswers != null)
		{
			final JSONArray answersArr = new JSONArray();
			for(QuestionnaireAnswer qa : questionnaireAnswers)
				answersArr.put(qa.toJSONObject());
			dest.writeString(answersArr.toString());
		}
		else
		{
			dest.writeString(null);
		}
		dest.writeString(userAnswers != null ? userAnswers.toString() : null);
		dest.writeString(userSegments != null ? userSegments.toString() : null);
	}

	/**
	 * Every key is always written; null fields become JSONObject.NULL, so passing the result to
	 * User(JSONObject) restores the same nulls.
	 */
	public JSONObject toJSONObject()
	{
		final JSONObject jObj = new JSONObject();

		try
		{
			jObj.put(CONSUMER_METADATA, (consumerMetadata != null) ? consumerMetadata : JSONObject.NULL);
			jObj.put(ELIGIBILITY_TYPE, (eligibilityType != null) ? eligibilityType : JSONObject.NULL);
			jObj.put(EMAIL, (email != null) ? email : JSONObject.NULL);
			jObj.put(FAVORITE_COUPONSETS, (favoriteCouponsets != null) ? favoriteCouponsets : JSONObject.NULL);
			// A boolean is never null, so putOpt always stores it.
			jObj.putOpt(IS_ELIGIBLE, isEligible);
			jObj.put(MSISDN, (msisdn != null) ? msisdn : JSONObject.NULL);
			jObj.put(PROFILE_METADATA, (profileMetadata != null) ? profileMetadata : JSONObject.NULL);
			jObj.put(QUESTIONNAIRE, (questionnaire != null) ? questionnaire.toJSONObject() : JSONObject.NULL);
			if(questionnaireAnswers != null)
			{
				final JSONArray answersArr = new JSONArray();
				for(QuestionnaireAnswer qa : questionnaireAnswers)
					answersArr.put(qa.toJSONObject());
				jObj.put(QUESTIONNAIRE_ANSWERS, answersArr);
			}
			else
			{
				jObj.put(QUESTIONNAIRE_ANSWERS, JSONObject.NULL);
			}
			jObj.put(USER_ANSWERS, (userAnswers != null) ? userAnswers : JSONObject.NULL);
			jObj.put(USER_ID, (userId != null) ? userId : JSONObject.NULL);
			jObj.put(USER_SEGMENTS, (userSegments != null) ? userSegments : JSONObject.NULL);
			jObj.put(UUID, (uuid != null) ? uuid : JSONObject.NULL);
		}
		catch(JSONException e)
		{
			// The stack trace prints only when WarpConstants.DEBUG is set; the object built so far
			// is still returned.
			if(WarpConstants.DEBUG)
				e.printStackTrace();
		}

		return jObj;
	}

	@Override
	public String toString()
	{
		// Returns compact JSON text from toJSONObject, which builds a new object on each call.
		if(toJSONObject() != null)
			return toJSONObject().toString();
		else
			return null;
	}

	public String toHumanReadableString()
	{
		String humanReadableString = null;
		try
		{
			// Indents nested levels by two spaces. On failure a warning is logged through
			// WarpUtils.warn and null is returned.
			humanReadableString = toJSONObject().toString(2);
		}
		catch(final JSONException e)
		{
			WarpUtils.warn("Failed converting User JSON object to String", e);
		}
		return humanReadableString;
	}

	/**
	 * profileMetadata is kept as raw text and parsed on each call. Null, empty or invalid text
	 * gives null; for example "[1]" gives null because it is not an object, while "{\"a\":1}"
	 * gives an object with a = 1.
	 */
	public JSONObject getProfileMetadataJSON()
	{
		try
		{
			if(profileMetadata == null || profileMetadata.isEmpty())
				return null;
			else
				return new JSONObject(profileMetadata);
		}
		catch(JSONException e)
		{
			if(WarpConstants.DEBUG)
				e.printStackTrace();
			return null;
		}
	}

	/**
	 * Getters-Setters for parameters
	 */
	public JSONObject getConsumerMetadata()
	{
		return consumerMetadata;
	}

	public String getEligibilityType()
	{
		return eligibilityType;
	}

	public String getEmail()
	{
		return email;
	}

	public JSONArray getFavoriteCouponsets()
	{
		return favoriteCouponsets;
	}

	public ArrayList<String> getFavoriteCouponsetsList()
	{
		// Returns a new list of element texts, empty when there are no favorites.
		return jsonArrayToList(favoriteCouponsets);
	}

	public boolean isEligible()
	{
		return isEligible;
	}

	public String getMsisdn()
	{
		return msisdn;
	}

	public String getProfileMetadata()
	{
		return profileMetadata;
	}

	public Questionnaire getQuestionnaire()
	{
		return questionnaire;
	}

	public ArrayList<QuestionnaireAnswer> getQuestionnaireAnswers()
	{
		// Returns the stored list itself, which is null when the source had no answers key.
		return questionnaireAnswers;
	}

	public JSONObject getUserAnswers()
	{
		return userAnswers;
	}

	public String getUserId()
	{
		return userId;
	}

	public JSONArray getUserSegments()
	{
		return userSegments;
	}

	public ArrayList<String> getUserSegmentsList()
	{
		// Same conversion as for the favorites, for example [12,"ab"] becomes ["12","ab"].
		return jsonArrayToList(userSegments);
	}

	public String getUuid()
	{
		return uuid;
	}

	public void setConsumerMetadata(JSONObject consumerMetadata)
	{
		this.consumerMetadata = consumerMetadata;
	}

	public void setEligibilityType(String eligibilityType)
	{
		this.eligibilityType = eligibilityType;
	}

	public void setEmail(String email)
	{
		this.email = email;
	}

	public void setFavoriteCouponsets(JSONArray favoriteCouponsets)
	{
		this.favoriteCouponsets = favoriteCouponsets;
	}

	public void setEligible(boolean eligible)
	{
		isEligible = eligible;
	}

	public void setMsisdn(String msisdn)
	{
		this.msisdn = msisdn;
	}

	public void setProfileMetadata(String profileMetadata)
	{
		this.profileMetadata = profileMetadata;
	}

	public void setQuestionnaire(Questionnaire questionnaire)
	{
		this.questionnaire = questionnaire;
	}

	public void setQuestionnaireAnswers(ArrayList<QuestionnaireAnswer> questionnaireAnswers)
	{
		this.questionnaireAnswers = questionnaireAnswers;
	}

	public void setUserAnswers(JSONObject userAnswers)
	{
		this.userAnswers = userAnswers;
	}

	public void setUserId(String userId)
	{
		this.userId = userId;
	}

	public void setUserSegments(JSONArray userSegments)
	{
		this.userSegments = userSegments;
	}

	public void setUuid(String uuid)
	{
		this.uuid = uuid;
	}

	/**
	 * Android finds this creator by reflection to unparcel a User; it delegates to User(Parcel).
	 */
	public static final Parcelable.Creator<User>	CREATOR			= new Parcelable.Creator<User>()
																	{
																		@Override
																		public User createFromParcel(Parcel source)
																		{
																			return new User(source);
																		}

																		@Override
																		public User[] newArray(int size)
																		{
																			return new User[size];
																		}
																	};

	/**
	 * Always returns a new list; a null array gives an empty list, and non-string elements are
	 * turned into text by optString.
	 */
	private ArrayList<String> jsonArrayToList(JSONArray jArray)
	{
		final ArrayList<String> listData = new ArrayList<String>();
		if(jArray != null)
			for(int i = 0; i < jArray.length(); i++)
				listData.add(jArray.optString(i));
		return listData;
	}

	/**
	 * Stores every answer as a JSONArray. A scalar answer is wrapped in a one-element array, and
	 * isSingleAnswer records this so toJSONObject can write it back as a plain string.
	 */
	public static class QuestionnaireAnswer implements Parcelable, Serializable
	{
		private static final String	QUESTION_ID			= "question_id";
		private static final String	VERSION					= "version";
		private static final String	ANSWER					= "answer";

		private int									questionId;
		private JSONArray						answer;
		private boolean							isSingleAnswer;
		private int									version;

		public QuestionnaireAnswer()
		{
			super();
		}

		public QuestionnaireAnswer(JSONObject json)
		{
			if(json != null)
			{
				// A missing question id becomes -1 and a missing version becomes 0. With a null
				// json all fields stay at their Java defaults: 0, null and false.
				questionId = json.optInt(QUESTION_ID, -1);
				version = json.optInt(VERSION, 0);
				Object rawAnswer = json.opt(ANSWER);
				// For example "answer":7 gives ["7"] with isSingleAnswer true, "answer":[1,2] is
				// kept as is with false, and a missing key gives [""] with true.
				if(rawAnswer instanceof JSONArray)
				{
					answer = (JSONArray) rawAnswer;
					isSingleAnswer = false;
				}
				else
				{
					answer = new JSONArray();
					answer.put((rawAnswer != null) ? rawAnswer.toString() : "");
					isSingleAnswer = true;
				}
			}
		}

		/**
		 * Reads questionId, version, the single-answer byte and then the answer text, matching
		 * writeToParcel. Because readString comes before parsing, a parse failure still leaves the
		 * parcel aligned.
		 */
		protected QuestionnaireAnswer(Parcel in)
		{
			questionId = in.readInt();
			version = in.readInt();
			isSingleAnswer = in.readByte() != 0;
			try
			{
				final String answerStr = in.readString();
				answer = answerStr != null ? new JSONArray(answerStr) : null;
			}
			catch(final JSONException e)
			{
				answer = null;
			}
		}

		/**
		 * The write order must stay in step with QuestionnaireAnswer(Parcel).
		 */
		@Override
		public void writeToParcel(Parcel dest, int flags)
		{
			dest.writeInt(questionId);
			dest.writeInt(version);
			dest.writeByte((byte) (isSingleAnswer ? 1 : 0));
			dest.writeString(answer != null ? answer.toString() : null);
		}

		@Override
		public int describeContents()
		{
			return 0;
		}

		public static final Parcelable.Creator<QuestionnaireAnswer>	CREATOR	= new Parcelable.Creator<QuestionnaireAnswer>()
																			{
																				@Override
																				public QuestionnaireAnswer createFromParcel(Parcel in)
																				{
																					return new QuestionnaireAnswer(in);
																				}

																				@Override
																				public QuestionnaireAnswer[] newArray(int size)
																				{
																					return new QuestionnaireAnswer[size];
																				}
																			};

		/**
		 * A single answer is written as its first element as text, so ["7"] becomes "answer":"7".
		 * Multi answers are written as the array, and a null answer as JSON null. A single answer
		 * with an empty array falls to the else branch and writes the empty array.
		 */
		public JSONObject toJSONObject()
		{
			final JSONObject jObj = new JSONObject();

			try
			{
				jObj.put(QUESTION_ID, questionId);
				jObj.put(VERSION, version);
				if(isSingleAnswer && answer != null && answer.length() > 0)
					jObj.put(ANSWER, answer.optString(0));
				else
					jObj.put(ANSWER, (answer != null) ? answer : JSONObject.NULL);
			}
			catch(JSONException e)
			{
				if(WarpConstants.DEBUG)
					e.printStackTrace();
			}

			return jObj;
		}

		/**
		 * Getters-Setters
		 */
		public int getQuestionId()
		{
			return questionId;
		}

		public void setQuestionId(int questionId)
		{
			this.questionId = questionId;
		}

		public JSONArray getAnswer()
		{
			return answer;
		}

		public void setAnswer(JSONArray answer)
		{
			this.answer = answer;
		}

		/**
		 * When true, only the first element of answer is emitted by toJSONObject.
		 */
		public boolean isSingleAnswer()
		{
			return isSingleAnswer;
		}

		public void setSingleAnswer(boolean singleAnswer)
		{
			isSingleAnswer = singleAnswer;
		}

		public int getVersion()
		{
			return version;
		}

		public void setVersion(int version)
		{
			this.version = version;
		}

		/**
		 * Builds a new list on each call, empty when answer is null; each element is converted
		 * with optString.
		 */
		public ArrayList<String> getAnswerList()
		{
			final ArrayList<String> list = new ArrayList<String>();
			if(answer != null)
				for(int i = 0; i < answer.length(); i++)
					list.add(answer.optString(i));
			return list;
		}
	}

	/**
	 * A questionnaire id with an ordered list of Questions. Unlike User, it is parcelled through
	 * the typed-list support, using Question's own Parcelable code.
	 */
	public static class Questionnaire implements Parcelable, Serializable
	{
		private static final String	QUESTIONNAIRE_ID			= "questionnaire_id";
		private static final String	QUESTIONS							= "questions";

		private String							questionnaireId				= null;
		private ArrayList<Question>	questions;

		/**
		 * Starts with an empty questions list; the JSON constructor with a null json instead
		 * leaves questions null.
		 */
		public Questionnaire()
		{
			questionnaireId = null;
			questions = new ArrayList<Question>();
		}

		public Questionnaire(JSONObject json)
		{
			if(json != null)
			{
				questionnaireId = json.isNull(QUESTIONNAIRE_ID) ? null : json.optString(QUESTIONNAIRE_ID);
				// Created even when the questions key is missing, so parsed questionnaires have a
				// non-null list.
				questions = new ArrayList<Question>();
				final JSONArray questionsArr = json.optJSONArray(QUESTIONS);
				if(questionsArr != null)
					for(int i = 0; i < questionsArr.length(); i++)
					{
						final JSONObject qJson = questionsArr.optJSONObject(i);
						if(qJson != null)
							questions.add(new Question(qJson));
					}
			}
		}

		/**
		 * createTypedArrayList returns null for a null list written by writeTypedList, so a null
		 * questions list survives the parcel round trip.
		 */
		protected Questionnaire(Parcel in)
		{
			questionnaireId = in.readString();
			questions = in.createTypedArrayList(Question.CREATOR);
		}

		@Override
		public void writeToParcel(Parcel dest, int flags)
		{
			dest.writeString(questionnaireId);
			dest.writeTypedList(questions);
		}

		@Override
		public int describeContents()
		{
			return 0;
		}

		public static final Parcelable.Creator<Questionnaire>	CREATOR	= new Parcelable.Creator<Questionnaire>()
																			{
																				@Override
																				public Questionnaire createFromParcel(Parcel in)
																				{
																					return new Questionnaire(in);
																				}

																				@Override
																				public Questionnaire[] newArray(int size)
																				{
																					return new Questionnaire[size];
																				}
																			};

		/**
		 * questions is always written as an array, so both a null and an empty list become [], and
		 * reading that JSON back gives an empty list.
		 */
		public JSONObject toJSONObject()
		{
			final JSONObject jObj = new JSONObject();

			try
			{
				jObj.put(QUESTIONNAIRE_ID, (questionnaireId != null) ? questionnaireId : JSONObject.NULL);
				final JSONArray qArr = new JSONArray();
				if(questions != null)
					for(Question q : questions)
						qArr.put(q.toJSONObject());
				jObj.put(QUESTIONS, qArr);
			}
			catch(JSONException e)
			{
				if(WarpConstants.DEBUG)
					e.printStackTrace();
			}

			return jObj;
		}

		/**
		 * Getters-Setters
		 */
		public String getQuestionnaireId()
		{
			return questionnaireId;
		}

		public void setQuestionnaireId(String questionnaireId)
		{
			this.questionnaireId = questionnaireId;
		}

		public ArrayList<Question> getQuestions()
		{
			return questions;
		}

		public void setQuestions(ArrayList<Question> questions)
		{
			this.questions = questions;
		}
	}

	/**
	 * One question with display fields; options and settings stay raw JSON and are not interpreted
	 * here.
	 */
	public static class Question implements Parcelable, Serializable
	{
		private static final String	ADMIN_NAME			= "admin_name";
		private static final String	ID							= "id";
		private static final String	OPTIONS					= "options";
		private static final String	QUESTION				= "question";
		private static final String	SETTINGS				= "settings";
		private static final String	SORTING					= "sorting";
		private static final String	TYPE						= "type";
		private static final String	VERSION					= "version";

		private String							adminName				= null;
		private int									id;
		private JSONArray						options					= null;
		private String							question				= null;
		private JSONObject					settings				= null;
		private int									sorting;
		private String							type						= null;
		private int									version;

		public Question()
		{
			super();
		}

		public Question(JSONObject json)
		{
			if(json != null)
			{
				adminName = json.isNull(ADMIN_NAME) ? null : json.optString(ADMIN_NAME);
				// A missing id becomes -1, while a missing sorting or version becomes 0.
				id = json.optInt(ID, -1);
				options = json.optJSONArray(OPTIONS);
				question = json.isNull(QUESTION) ? null : json.optString(QUESTION);
				settings = json.optJSONObject(SETTINGS);
				sorting = json.optInt(SORTING, 0);
				type = json.isNull(TYPE) ? null : json.optString(TYPE);
				version = json.optInt(VERSION, 0);
			}
		}

		/**
		 * Reads adminName, id, options, question, settings, sorting, type and version in the same
		 * order writeToParcel writes them. The two JSON fields are parsed after readString, so a
		 * parse failure does not shift the later reads.
		 */
		protected Question(Parcel in)
		{
			adminName = in.readString();
			id = in.readInt();
			try
			{
				final String optionsStr = in.readString();
				options = optionsStr != null ? new JSONArray(optionsStr) : null;
			}
			catch(final JSONException e)
			{
				options = null;
			}
			question = in.readString();
			try
			{
				final String settingsStr = in.readString();
				settings = settingsStr != null ? new JSONObject(settingsStr) : null;
			}
			catch(final JSONException e)
			{
				settings = null;
			}
			sorting = in.readInt();
			type = in.readString();
			version = in.readInt();
		}

		/**
		 * Writes the fields in the order that Question(Parcel) reads them; options and settings
		 * are written as JSON text.
		 */
		@Override
		public void writeToParcel(Parcel dest, int flags)
		{
			dest.writeString(adminName);
			dest.writeInt(id);
			dest.writeString(options != null ? options.toString() : null);
			dest.writeString(question);
			dest.writeString(settings != null ? settings.toString() : null);
			dest.writeInt(sorting);
			dest.writeString(type);
			dest.writeInt(version);
		}

		@Override
		public int describeContents()
		{
			return 0;
		}

		public static final Parcelable.Creator<Question>	CREATOR	= new Parcelable.Creator<Question>()
																		{
																			@Override
																			public Question createFromParcel(Parcel in)
																			{
																				return new Question(in);
																			}

																			@Override
																			public Question[] newArray(int size)
																			{
																				return new Question[size];
																			}
																		};

		/**
		 * Every key is always written; int fields are written as numbers, so an id that was
		 * missing in the source appears as -1 here.
		 */
		public JSONObject toJSONObject()
		{
			final JSONObject jObj = new JSONObject();

			try
			{
				jObj.put(ADMIN_NAME, (adminName != null) ? adminName : JSONObject.NULL);
				jObj.put(ID, id);
				jObj.put(OPTIONS, (options != null) ? options : JSONObject.NULL);
				jObj.put(QUESTION, (question != null) ? question : JSONObject.NULL);
				jObj.put(SETTINGS, (settings != null) ? settings : JSONObject.NULL);
				jObj.put(SORTING, sorting);
				jObj.put(TYPE, (type != null) ? type : JSONObject.NULL);
				jObj.put(VERSION, version);
			}
			catch(JSONException e)
			{
				if(WarpConstants.DEBUG)
					e.printStackTrace();
			}

			return jObj;
		}

		/**
		 * Getters-Setters
		 */
		public String getAdminName()
		{
			return adminName;
		}

		public void setAdminName(String adminName)
		{
			this.adminName = adminName;
		}

		public int getId()
		{
			return id;
		}

		public void setId(int id)
		{
			this.id = id;
		}

		/**
		 * Returns the raw options array exactly as parsed.
		 */
		public JSONArray getOptions()
		{
			return options;
		}

		public void setOptions(JSONArray options)
		{
			this.options = options;
		}

		public String getQuestion()
		{
			return question;
		}

		public void setQuestion(String question)
		{
			this.question = question;
		}

		/**
		 * Returns the raw settings object exactly as parsed, or null if it was absent or not an
		 * object.
		 */
		public JSONObject getSettings()
		{
			return settings;
		}

		public void setSettings(JSONObject settings)
		{
			this.settings = settings;
		}

		/**
		 * Parsed from "sorting", 0 when the key is missing.
		 */
		public int getSorting()
		{
			return sorting;
		}

		public void setSorting(int sorting)
		{
			this.sorting = sorting;
		}

		public String getType()
		{
			return type;
		}

		public void setType(String type)
		{
			this.type = type;
		}

		/**
		 * Parsed from "version", 0 when the key is missing.
		 */
		public int getVersion()
		{
			return version;
		}

		public void setVersion(int version)
		{
			this.version = version;
		}
	}
}
