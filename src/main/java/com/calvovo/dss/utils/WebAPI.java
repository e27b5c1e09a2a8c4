/*
 * Sends the app's account, device, scrap, newspaper page, search, notice, version and contract
 * requests to a web API, and parses the XML replies into model objects and caller-supplied lists.
 * Each public method builds a URL from string resources, which an entry in GlobalVariables' test
 * API map can usually replace. It then passes the request to NetworkConnection, mostly with an
 * InputStreamProcess subclass as parser, and treats an integer result below 400 as success. Many
 * parsers first call checkSessionDisconnected, which sets the shared static session flags. The
 * method then calls tryToReconnection and, if a fresh login with the stored credentials succeeded,
 * calls itself again with the same arguments, so a login call must come first.
 */
package com.calvovo.dss.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.util.Log;

import com.calvovo.common.DSApplication;
import com.calvovo.common.net.InputStreamProcess;
import com.calvovo.common.net.NetworkConnection;
import com.calvovo.common.net.NetworkConnection.PostParams;
import com.calvovo.common.utils.CommonUtils;
import com.calvovo.common.utils.ConvertUtils;
import com.calvovo.common.utils.DebugUtils;
import com.calvovo.dss.R;
import com.calvovo.dss.utils.GlobalVariables.ArticleInfo;
import com.calvovo.dss.utils.GlobalVariables.DeviceInfo;
import com.calvovo.dss.utils.GlobalVariables.MediaInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class WebAPI {

	static final String    TAG           = "BF_WebAPI";
	public static final String    EUC_KR        = "EUC-KR";
	/**
	 * Character set name passed with nearly every request; getVersionInfo passes null instead, and
	 * the upload path in sendScrapData names EUC_KR directly, which holds the same value.
	 */
	public static final String	  ENCODING      = EUC_KR;

    /**
     * Session state written by checkSessionDisconnected and tryToReconnection.
     * isSessionDisconnected is true after a parser got no input stream and connectionCheck then
     * reported the session gone. isTryToReconnection stays true from a reconnection attempt until
     * a later response finds the session connected. These are plain static fields, so every
     * request in the process reads and writes the same values.
     */
    public static boolean isSessionDisconnected = false;
	public static boolean isTryToReconnection = false;
    /**
     * Reset to false by getRegisteredDeviceList and getNewspaperPageList before their request and
     * set true at the first start tag their parser sees; after the call it shows whether that
     * parser received any XML element.
     */
    public static boolean isReceivedDataFromServer = false;
	/**
	 * Unhashed credentials from the most recent login call. The short login overload and
	 * tryToReconnection read them, changePassword replaces the password when auto-login is on, and
	 * clearUserId nulls both.
	 */
	private static String mID, mPW;

	/**
	 * Returns the id passed to the last login, or null before any login and after clearUserId.
	 */
	public static String getUserId()
	{
		return mID;
	}

	/**
	 * Calls removeStatic on the application for the current id and password before dropping the
	 * references, so this must run while the old values are still in the fields. login relies on
	 * this order to release the previous pair before protecting the new one. The cast requires the
	 * application context to be a DSApplication.
	 */
	public static void clearUserId(Context context)
	{
		((DSApplication) context.getApplicationContext()).removeStatic(mID);
		((DSApplication) context.getApplicationContext()).removeStatic(mPW);
		mID = null;
		mPW = null;
	}

	/**
	 * Decides whether a response without an input stream means a lost session. A non-null stream
	 * clears isSessionDisconnected at once. A null one triggers a connectionCheck request, and the
	 * session is marked disconnected when that check returns false. If connectionCheck throws, the
	 * flag keeps its previous value. Whenever the session ends up connected, isTryToReconnection
	 * is cleared so a later loss can start a new attempt. Callers skip parsing when this returns
	 * true.
	 */
	private static boolean checkSessionDisconnected(InputStream is) {
		try {
			if (is != null) {
				isSessionDisconnected = false;
			}
			else {
				if (DebugUtils.isDebugMode) Log.i(TAG, "Zero sized input stream, may session disconnected");

				isSessionDisconnected = !connectionCheck(CommonUtils.context());
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		if (isSessionDisconnected == false) {
			isTryToReconnection = false;
		}

		return isSessionDisconnected;
	}

	// Logs in again with the stored credentials once per disconnected session
	private static boolean tryToReconnection(Context context) {
		// Runs only when the last checked response marked the session disconnected and no attempt
		// is pending. The flag is set before login, so a retried call that finds the session
		// disconnected again gets false here. Each public method therefore recurses at most once
		// after a reconnection.
		if (isSessionDisconnected && isTryToReconnection == false) {
			isTryToReconnection = true;

			// The fresh objects are published to GlobalVariables only when login succeeds, so a
			// failed attempt keeps the previous account and media list. login clears and then
			// re-stores the same id and password pair, so the stored credentials survive the
			// attempt. Clearing the flag on failure lets the next disconnected response try again.
			GlobalVariables.LoginInfo account = new GlobalVariables.LoginInfo();
            ArrayList<MediaInfo> mediaList = new ArrayList<>();
            if (login(context, account, mediaList, mID, mPW, CommonUtils.getUniqueId())) {
                GlobalVariables.get().account = account;
                GlobalVariables.get().mediaList = mediaList;
                return true;
            }
            else {
                isTryToReconnection = false;
            }
		}

		return false;
	}

	/**
	 * Checks whether the server still holds the session, judging only by whether the reply stream
	 * has bytes available. At least one available byte means connected and none means
	 * disconnected. Returns false only for a null context or an empty reply. A null stream and an
	 * IOException both leave the result at its initial true.
	 */
	public static boolean connectionCheck(Context context) {
		if (context == null)
			return false;

		String urlStr = context.getString(R.string.url_webapi) + context.getString(R.string.api_connectionCheck);

		// A non-empty entry under the key session in the test API map replaces the built URL; most
		// methods below repeat this with their own key.
		if (GlobalVariables.testApiList() != null) {
			String testUrl = GlobalVariables.testApiList().get("session");

			if (testUrl != null && testUrl.length() > 0)
				urlStr = testUrl;
		}

		if (DebugUtils.isDebugMode) Log.i(TAG, "connectionCheck");

		NetworkConnection.ForResultObject result = new NetworkConnection.ForResultObject();
		// Starts as true so that outcomes the parser does not settle, such as a null stream,
		// report a connected session.
		result.obj = true;

		NetworkConnection.processResponseFromServer(urlStr, null, ENCODING, new InputStreamProcess<NetworkConnection.ForResultObject>(result){

			@Override
			public boolean process(InputStream is, String encoding) {
				// This local hides the static field of the same name; the static flag is set by
				// checkSessionDisconnected from this method's return value, not here.
				boolean isSessionDisconnected = false;

				if (is == null) {
					Log.w(TAG, "Failed to check connection. No input stream.");
					isSessionDisconnected = false;
					return false;
				}
				else {
					try {
						if (is.available() < 1) {
							Log.e(TAG, "Session disconnected!");
							isSessionDisconnected = true;
						}
						else {
							Log.i(TAG, "Session connected");
							isSessionDisconnected = false;
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				result.obj = !isSessionDisconnected;

				return true;
			}
		}, true);

		// Unboxes the Boolean held in result.obj, which is set to a Boolean both before the
		// request and inside the parser.
		return (boolean) result.obj;
	}

	/**
	 * Posts a log category id to the user-log endpoint, with no response parser, session check or
	 * test-URL override. The context must not be null, because it is dereferenced at once. Returns
	 * true when the request result is below 400.
	 */
	public static boolean userLog(Context context, int logCategoryId) {
		String urlStr = context.getString(R.string.url_webapi) + context.getString(R.string.api_user_log);
		
		PostParams postParams = new PostParams();
		postParams.add("LOG_CTGRY_ID", String.valueOf(logCategoryId));
	
		if (DebugUtils.isDebugMode) Log.i(TAG, "userLog");
		
		if (NetworkConnection.processResponseFromServer(urlStr, postParams, ENCODING, null, true) < 400) {
			return true;
		}
		
		return false;
	}

	/**
	 * Logs in again with the credentials kept from the previous login and this device's unique id.
	 * Returns false when no password is stored, because the full overload rejects a null password.
	 */
	public static boolean login(Context context, final GlobalVariables.LoginInfo account, final ArrayList<MediaInfo> mediaList) {
        return login(context, account, mediaList, mID, mPW, CommonUtils.getUniqueId());
    }

	/**
	 * Posts the id, the hashed password, a fixed device type, the service id and the device key,
	 * and parses the XML reply into account and mediaList. The stored credentials are replaced
	 * only after a null password has been rejected, so that case keeps the previous pair. Returns
	 * true whenever the request result is below 400. The server's own status goes into
	 * account.errorCode, which callers have to check separately.
	 */
	public static boolean login(Context context, final GlobalVariables.LoginInfo account, final ArrayList<MediaInfo> mediaList, final String id, final String password, final String uniqueId) {
		if (context == null)
			return false;

		String urlStr = context.getString(R.string.url_webapi) + context.getString(R.string.api_login);

		if (GlobalVariables.testApiList() != null) {
			String testUrl = GlobalVariables.testApiList().get("login");

			if (testUrl != null && testUrl.length() > 0)
				urlStr = testUrl;
		}

        if (password == null)
            return false;

        // Server expects MD5 of the doubly Base64-encoded password
        String sendPW = ConvertUtils.encodeMD5(ConvertUtils.encodeBase64(ConvertUtils.encodeBase64(password)));

		PostParams postParams = new PostParams();
		postParams.add("username", id);
		postParams.add("password", sendPW);
		postParams.add("devc_ty", "M");
		postParams.add("svc_program_id", String.valueOf(context.getResources().getInteger(R.integer.service_id)));
		postParams.add("devc_key", uniqueId);

		if (DebugUtils.isDebugMode) Log.i(TAG, "login");

		// Clears before storing, so removeStatic is applied to the old pair before protectStatic
		// is applied to the new one.
		clearUserId(context);

		mID = id;
        mPW = password;

		((DSApplication) context.getApplicationContext()).protectStatic(mID);
		((DSApplication) context.getApplicationContext()).protectStatic(mPW);

        NetworkConnection.resetCookie();

        // account travels in result.obj and mediaList in result.tag, so the anonymous parser can
        // reach both through the single object its constructor takes.
        NetworkConnection.ForResultObject result = new NetworkConnection.ForResultObject();
        result.obj = account;
        result.tag = mediaList;

		if (NetworkConnection.processResponseFromServer(urlStr, postParams, ENCODING, new InputStreamProcess<NetworkConnection.ForResultObject>(result) {
			// Typed views of the two containers, taken when the parser object is built; parsing
			// writes into these same instances, so the caller's account and list receive the data
			// directly.
			GlobalVariables.LoginInfo login = (GlobalVariables.LoginInfo) result.obj;
            ArrayList<MediaInfo> media = (ArrayList<MediaInfo>) result.tag;

            // Parse state: isSubscribe is true between the PRDT start and end tags, isMedia
            // between the SVCLIST tags, and info is the entry being filled for the current ITEM.
            boolean isSubscribe = false;
            boolean isMedia = false;
            MediaInfo info = null;

            // Groups a finished media ITEM by gcc. If the list already has an entry with the same
            // gcc, the item is appended to that entry's subList. Otherwise a clone becomes a new
            // group head whose subList starts with the item itself.
            private void addMediaInfo() {
                for (MediaInfo item : media) {
                    if (item.gcc.equals(info.gcc)) {
                        if (item.subList == null)
                            item.subList = new ArrayList<MediaInfo>();

                        item.subList.add(info);
                        return;
                    }
                }

                MediaInfo mediaInfo = info.clone();
                mediaInfo.subList = new ArrayList<MediaInfo>();

                mediaInfo.subList.add(info);

                // The group head's publishType comes from its gcc: a tail after the first five
                // characters equal to 98 gives 2, otherwise a leading A gives 1, otherwise 3. For
                // example, A1234 has an empty tail, so it gets 1. A gcc that is null or shorter
                // than five characters throws here and is ignored, and this block then assigns no
                // publishType.
                try {
                    if (mediaInfo.gcc.substring(5).equals("98"))
                        mediaInfo.publishType = 2;
                    else if (mediaInfo.gcc.startsWith("A"))
                        mediaInfo.publishType = 1;
                    else
                        mediaInfo.publishType = 3;
                } catch (IndexOutOfBoundsException | NullPointerException e) {}

                media.add(mediaInfo);
            }

            @SuppressLint("DefaultLocale")
            private void addServiceInfo() {
                if (login.svtGccList == null)
                    login.svtGccList = new ArrayList<String>();

                login.svtGccList.add(String.format("%s%s", info.sct, info.isRC == true ? "98" : "99"));
            }

			@Override
			public boolean parsing(int eventType, @NonNull XmlPullParser parser) throws XmlPullParserException, IOException {
				switch (eventType) {
				case XmlPullParser.START_TAG:
                    // DATA with text gives the server's status as an integer; an empty DATA, where
                    // the next event is not text, counts as 200.
                    if (parser.getName().equalsIgnoreCase("DATA")) {
						if (parser.next() == XmlPullParser.TEXT)
							login.errorCode = ConvertUtils.toInteger(parser.getText());
						else
							login.errorCode = 200;
					}
					else if (parser.getName().equalsIgnoreCase("SVCLIST")) {
                        isMedia = true;
					}
                    else if (parser.getName().equalsIgnoreCase("PRDT")) {
                        isSubscribe = true;
                    }
					else if (parser.getName().equalsIgnoreCase("CUSTID")) {
						login.gcode = parser.nextText().trim();
					}
					else if (parser.getName().equalsIgnoreCase("SVC_THRU_DT")) {
						login.expireDate = ConvertUtils.dateToMillis(parser.nextText(), 33536544);
					}
					else if (parser.getName().equalsIgnoreCase("ISEXPIRED")) {
						login.isExpired = ConvertUtils.toBoolean(parser.nextText());
					}
					else if (parser.getName().equalsIgnoreCase("DEVICE_LIMIT_CNT")) {
						login.devRegLimit = ConvertUtils.toInteger(parser.nextText());
					}
					else if (parser.getName().equalsIgnoreCase("CUST_FLDR_ID")) {
						login.scrapFolderNo = ConvertUtils.toInteger(parser.nextText());
					}
					else if (parser.getName().equalsIgnoreCase("CUST_FLDR_TY_CD")) {
						login.scrapFolderType = parser.nextText().trim();
					}
                    else if (parser.getName().equalsIgnoreCase("STATUS")) {
                        login.status = parser.nextText().trim();
                    }
                    else if (parser.getName().equalsIgnoreCase("SVC_FROM_DT")) {
                        login.startDate = ConvertUtils.dateToMillis(parser.nextText(), 33536544);
                    }

                    // Inside PRDT, each ITEM starts a fresh info; a PRDT_TY_CD of ED1 sets isRC,
                    // which later picks the 98 suffix in addServiceInfo.
                    if (isSubscribe) {
                        if (parser.getName().equalsIgnoreCase("ITEM")) {
                            info = new MediaInfo();
                        }
                        else if (parser.getName().equalsIgnoreCase("SCT")) {
                            info.sct = parser.nextText().trim();
                        }
                        else if (parser.getName().equalsIgnoreCase("PRDT_TY_CD")) {
                            info.isRC = parser.nextText().trim().equals("ED1");
                        }
                    }

					// Inside SVCLIST, each ITEM starts a fresh info and the listed child tags fill
					// it; the entry is stored only when its ITEM end tag arrives.
					if (isMedia) {
						if (parser.getName().equalsIgnoreCase("ITEM")) {
							info = new MediaInfo();
						}
						else if (parser.getName().equalsIgnoreCase("PAPER_DATE")) {
							info.publishDate = ConvertUtils.dateToMillis(parser.nextText(), ConvertUtils.TIME_YYYY_MM_DD);
						}
						else if (parser.getName().equalsIgnoreCase("IMAGE_PATH")) {
							info.imagePath = parser.nextText().trim();
						}
						else if (parser.getName().equalsIgnoreCase("IMAGE_NAME")) {
							info.imageName = parser.nextText().trim();
						}
						else if (parser.getName().equalsIgnoreCase("GCC")) {
							info.gcc = parser.nextText().trim();
						}
						else if (parser.getName().equalsIgnoreCase("sctname")) {
							info.sctName = parser.nextText().trim();
						}
					}

					break;
				// End tags clear the section flags or commit the current info. The media check
				// comes first, so if both flags were set, an ITEM end would go to addMediaInfo
				// only.
				case XmlPullParser.END_TAG:
					if (parser.getName().equalsIgnoreCase("SVCLIST")) {
						isMedia = false;
					}
					else if (parser.getName().equalsIgnoreCase("PRDT")) {
                        isSubscribe = false;
                    }
                    else if (isMedia && parser.getName().equalsIgnoreCase("ITEM")) {
						addMediaInfo();
					}
                    else if (isSubscribe && parser.getName().equalsIgnoreCase("ITEM")) {
                        addServiceInfo();
					}

					break;
				}

				return false;
			}
		}, true) < 400) {
		    return true;
        }

        return false;
	}

	/**
	 * Clears the stored credentials before sending the request, so the local state is dropped even
	 * when the server call fails. Afterwards neither the short login overload nor reconnection has
	 * a password to use.
	 */
	public static boolean logout(Context context) {
		if (context == null) {
			return false;
		}

		String urlStr = context.getString(R.string.url_webapi) + context.getString(R.string.api_logout);

		if (GlobalVariables.testApiList() != null) {
			String testUrl = GlobalVariables.testApiList().get("logout");

			if (testUrl != null && testUrl.length() > 0)
				urlStr = testUrl;
		}

		if (DebugUtils.isDebugMode) Log.i(TAG, "logout");

		clearUserId(context);
		
		if (NetworkConnection.processResponseFromServer(urlStr, null, ENCODING, null, true) < 400) {
			return true;
		}
		
		return false;
	}

    /**
     * Sends the old password hashed as in login and the new one only Base64-encoded twice, then
     * reads the integer in the reply's data tag. Returns false without a request when either
     * password is null. Returns true only when the request result is below 400 and that value is
     * 200. With isAuto and a logged-in account whose errorCode is below 400, the new password is
     * also saved to preferences and to mPW, so later reconnections use it.
     */
    public static boolean changePassword(Context context, final String id, final String oldPw, final String newPw, final boolean isAuto) {
        if (context == null) {
            return false;
        }

        String urlStr = context.getString(R.string.url_webapi) + context.getString(R.string.api_changePasswrd);

        if (GlobalVariables.testApiList() != null) {
            String testUrl = GlobalVariables.testApiList().get("changePass");

            if (testUrl != null && testUrl.length() > 0)
                urlStr = testUrl;
        }

        if (oldPw == null || newPw == null) {
            Log.w(TAG, "No password or no new password");
            return false;
        }

        String sendOldPw = ConvertUtils.encodeMD5(ConvertUtils.encodeBase64(ConvertUtils.encodeBase64(oldPw)));

        String sendNewPw = ConvertUtils.encodeBase64(ConvertUtils.encodeBase64(newPw));

        PostParams postParams = new PostParams();
        postParams.add("user_id", id);
        postParams.add("password", sendOldPw);
        postParams.add("npassword", sendNewPw);
        postParams.add("svc_program_id", String.valueOf(context.getResources().getInteger(R.integer.service_id)));

        if (DebugUtils.isDebugMode) Log.i(TAG, "changePassword");

        NetworkConnection.resetCookie();

        NetworkConnection.ForResultObject result = new NetworkConnection.ForResultObject();

        if (NetworkConnection.processResponseFromServer(urlStr, postParams, ENCODING, new InputStreamProcess<NetworkConnection.ForResultObject>(result) {
            @Override
            public boolean parsing(int eventType, @NonNull XmlPullParser parser) throws XmlPullParserException, IOException {
                if (eventType == XmlPullParser.START_TAG) {
                    if (parser.getName().equalsIgnoreCase("data")) {
                        result.obj = ConvertUtils.toInteger(parser.nextText());
                    }
                }
                return false;
            }
        }, true) < 400) {
            // result.obj stays null when the reply has no data tag; the null check turns that into
            // failure before the value is unboxed.
            if (result.obj != null && (int) result.obj == 200)
            {
                if (isAuto && GlobalVariables.account() != null && GlobalVariables.account().errorCode < 400)
                {
                    // Saved under the key loingPw in the settings preferences file as plain text;
                    // code that reads the saved password back must use this exact key.
                    context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("loingPw", newPw).apply();

                    mPW = newPw;
                }

                return true;
            }
        }

        return false;
    }

	/**
	 * Fills deviceList with the account's registered devices. It needs a logged-in account with a
	 * gcode and otherwise returns false without a request. Each item end tag turns the collected
	 * child texts into a DeviceInfo, and items without a DEVC_KEY are not added.
	 */
	public static boolean getRegisteredDeviceList(Context context, final ArrayList<DeviceInfo> deviceList) {
		boolean success = false;

		if (context == null) {
			return false;
		}

		String urlStr = context.getString(R.string.url_webapi) + context.getString(R.string.api_getRegisteredDeviceList);

		if (GlobalVariables.testApiList() != null) {
			String testUrl = GlobalVariables.testApiList().get("devList");

			if (testUrl != null && testUrl.length() > 0)
				urlStr = testUrl;
		}

		if (GlobalVariables.account() == null || GlobalVariables.account().gcode == null) {
			Log.w(TAG, "Not logged in");
			return false;
		}

		PostParams postParams = new PostParams();
		postParams.add("CUST_ID", GlobalVariables.account().gcode);

		if (DebugUtils.isDebugMode) Log.i(TAG, "getRegisteredDeviceList");

		// Reset before each request so that afterwards the flag reflects only this reply.
		isReceivedDataFromServer = false;

		if (NetworkConnection.processResponseFromServer(urlStr, postParams, ENCODING, new InputStreamProcess<DeviceInfo>(deviceList) {
			@Override
			public boolean process(InputStream is, String encoding) {
				// A lost session skips parsing and makes process return false; the reconnection
				// check after the request then decides whether to retry.
				return checkSessionDisconnected(is) == false && super.process(is, encoding);
			}

			@Override
			public boolean parsing(int eventType, @NonNull XmlPullParser parser) throws XmlPullParserException, IOException {
				switch (eventType) {
					case XmlPullParser.START_TAG:
						if (isReceivedDataFromServer == false)
						{
						    isReceivedDataFromServer = true;
                        }
						return true;

					case XmlPullParser.END_TAG:
						if (parser.getName().equalsIgnoreCase("item")) {
							DeviceInfo item = new DeviceInfo();

							// tagMap is inherited from InputStreamProcess and read here by tag
							// name; DEVC_ID is parsed to an int, and the other values are trimmed
							// strings.
							item.num = ConvertUtils.toInteger(tagMap.get("DEVC_ID"));
							item.name = tagMap.getTrim("DEVC_NM");
							item.id = tagMap.getTrim("DEVC_KEY");
							item.model = tagMap.getTrim("DEVC_MDL_NM");
							item.token = tagMap.getTrim("device_token");
							item.regDate = tagMap.getTrim("REG_DT");

							if (item.id != null) {
								resultList.add(item);
							}
						}

						break;
				}

				return false;
			}
		}, true) < 400) {
			success = true;
		}

		// Retries the whole call if the session was found disconnected and a fresh login with the
		// stored credentials succeeded; tryToReconnection's flag limits this to one retry.
		if (tryToReconnection(context)) {
			return getRegisteredDeviceList(context, deviceList);
		}

		return success;
	}

	/**
	 * Registers this device for customer gcode and stores the integer in the reply's result tag in
	 * result.obj. It sends the model, the OS release, a device type taken from the physical screen
	 * diagonal, the pixel resolution and the screen size in inches. The same result object is
	 * passed to the retry after a reconnection.
	 */
	public static boolean registDevice(Context context, final NetworkConnection.ForResultObject result, final String gcode, final String deviceKey, final String deviceName, final String deviceToken)  {
		boolean success = false;

		if (context == null) {
			return false;
		}

		String urlStr = context.getString(R.string.url_webapi) + context.getString(R.string.api_registDevice_new);

        if (GlobalVariables.testApiList() != null) {
            String testUrl = GlobalVariables.testApiList().get("regDev");

            if (testUrl != null && testUrl.length() > 0)
                urlStr = testUrl;
        }

		String model_name = android.os.Build.MODEL;

		if (model_name == null || model_name.length() < 1)
			model_name = "Unknown";

		// Physical screen size in inches decides the device type code
		DisplayMetrics m = context.getResources().getDisplayMetrics();
		// Each side in inches is pixels over dots per inch. For example, 1080 by 1920 pixels at
		// 440 dpi gives about 2.45 by 4.36 inches and a diagonal near 5.0. That is below 7, so DV3
		// is sent; a diagonal of 7 inches or more sends DV4.
		float screenWidth = (float) m.widthPixels / m.xdpi;
		float screenHeight = (float) m.heightPixels / m.ydpi;
		double screenSize = Math.sqrt(screenWidth * screenWidth + screenHeight * screenHeight);
		int imageQuity = screenSize < 7 ? 1 : 0;
		// Sent as DEVC_QUT in the form width*height, e.g. 1080*1920.
		String imageQuityAlias = m.widthPixels + "*" + m.heightPixels;

		// Formatted with the default locale, so the decimal separator follows the device's locale,
		// e.g. 2.45 * 4.36 or 2,45 * 4,36.
		String lcdSize = String.format(Locale.getDefault(), "%.2f * %.2f", screenWidth, screenHeight);

		PostParams postParams = new PostParams();
		postParams.add("CUST_ID", gcode);
		postParams.add("DEVC_KEY", deviceKey);
		postParams.add("device_nm", deviceName);
		postParams.add("device_model_nm", model_name);
		postParams.add("SVC_PRGRM_ID", String.valueOf(context.getResources().getInteger(R.integer.service_id)));
		postParams.add("DEVC_TY_CD", imageQuity == 1 ? "DV3" : "DV4");
		postParams.add("DEVC_OS", "Android " + Build.VERSION.RELEASE);
		postParams.add("DEVC_QUT", imageQuityAlias);
		postParams.add("DEVC_LCD", lcdSize);
		postParams.add("DEVC_TOKEN", deviceToken);

		if (DebugUtils.isDebugMode) Log.i(TAG, "registDevice");

		if (NetworkConnection.processResponseFromServer(urlStr, postParams, ENCODING, new InputStreamProcess<NetworkConnection.ForResultObject>(result) {
			@Override
			public boolean process(InputStream is, String encoding) {
				return checkSessionDisconnected(is) == false && super.process(is, encoding);
			}

			@Override
			public boolean parsing(int eventType, @NonNull XmlPullParser parser) throws XmlPullParserException, IOException {
				if (eventType == XmlPullParser.START_TAG
						&& parser.getName().equalsIgnoreCase("result")) {
					// Stored as an Integer here, while removeRegisteredDevice stores a String in
					// the same kind of holder, so callers must cast according to the method they
					// called.
					result.obj = ConvertUtils.toInteger(parser.nextText());
				}

				return false;
			}
		}, true) < 400) {
			success = true;
		}

		if (tryToReconnection(context)) {
			return registDevice(context, result, gcode, deviceKey, deviceName, deviceToken);
		}

		return success;
	}

	/**
	 * Deletes the device whose DEVC_ID is given, the value getRegisteredDeviceList keeps in
	 * DeviceInfo.num. The trimmed text of the reply's result tag goes into result.obj as a String.
	 */
	public static boolean removeRegisteredDevice(Context context, final NetworkConnection.ForResultObject result, final int deviceId) {
		boolean success = false;

		if (context == null) {
			return false;
		}

		String urlStr = context.getString(R.string.url_webapi) + context.getString(R.string.api_removeRegisteredDevice);

        if (GlobalVariables.testApiList() != null) {
            String testUrl = GlobalVariables.testApiList().get("delDev");

            if (testUrl != null && testUrl.length() > 0)
                urlStr = testUrl;
        }

		PostParams postParams = new PostParams();
		postParams.add("DEVC_ID", String.valueOf(deviceId));

		if (DebugUtils.isDebugMode) Log.i(TAG, "removeRegisteredDevice");

		if (NetworkConnection.processResponseFromServer(urlStr, postParams, ENCODING, new InputStreamProcess<NetworkConnection.ForResultObject>(result) {
			@Override
			public boolean process(InputStream is, String encoding) {
				return checkSessionDisconnected(is) == false && super.process(is, encoding);
			}

			@Override
			public boolean parsing(int eventType, @NonNull XmlPullParser parser) throws XmlPullParserException, IOException {
				if (eventType == XmlPullParser.START_TAG
						&& parser.getName().equalsIgnoreCase("result"))
				{
					result.obj = parser.nextText().trim();
				}

				return false;
			}
		}, true) < 400) {
			success = true;
		}

		if (tryToReconnection(context)) {
			return removeRegisteredDevice(context, result, deviceId);
		}

		return success;
	}

    /**
     * Saves a scrap into folderNo and parses the reply with ScrapInputStreamProcess into
     * articleList. A negative pageNo or cno and a null poly are sent as the text NULL, the same
     * text the scrap parser skips when reading those fields back. With a non-empty imagePath, the
     * file is uploaded as ARTICLE_IMAGE and the upload's boolean becomes the result. Otherwise
     * ARTICLE_IMAGE is sent as NULL in an ordinary post.
     */
    public static boolean sendScrapData(Context context, ArrayList<ArticleInfo> articleList, boolean append, String title, String gcc, long cno,
                                        int width, int height, int pageNo, int folderNo, String scrapType, String imagePath,
                                        ArrayList<Integer> poly, String keyword) {
        boolean success = false;

        if (context == null) {
            return false;
        }

        String urlStr = context.getString(R.string.url_webapi) + context.getString(R.string.api_sendScrapData);

        if (GlobalVariables.testApiList() != null) {
            String testUrl = GlobalVariables.testApiList().get("scrapCrop");

            if (testUrl != null && testUrl.length() > 0)
                urlStr = testUrl;
        }

        PostParams postParams = new PostParams();
        postParams.add("SCRAP_TITLE", title);
        postParams.add("IMG_WIDTH_PX", String.valueOf(width));
        postParams.add("IMG_HEIGHT_PX", String.valueOf(height));
        postParams.add("PAGE_NUM", pageNo < 0 ? "NULL" : String.valueOf(pageNo));
        postParams.add("POLY", poly != null ? ConvertUtils.intArrayToPoly(poly) : "NULL");
        postParams.add("refresh", append ? "1" : "0");
        postParams.add("CUST_FLDR_ID", String.valueOf(folderNo));
        postParams.add("SVC_PRGRM_ID", String.valueOf(context.getResources().getInteger(R.integer.service_id)));
        postParams.add("SCRAP_TY_CD", scrapType);
        postParams.add("CNO", cno < 0 ? "NULL" : String.valueOf(cno));
        postParams.add("OFFSET", "1");
        postParams.add("PAGE_SIZE", "1");
        postParams.add("GCC", gcc);
        postParams.add("SCH_KEYWORD", keyword == null ? "" : keyword);

        if (DebugUtils.isDebugMode) Log.i(TAG, "sendScrapDataCrop");

        if (imagePath != null && imagePath.length() > 0) {
            success = NetworkConnection.uploadFileSurferStyle(urlStr, postParams, EUC_KR, "ARTICLE_IMAGE", imagePath, new ScrapInputStreamProcess(articleList), true);
        }
        else
        {
            postParams.add("ARTICLE_IMAGE", "NULL");

            // Without an image the success rule is the usual result below 400, unlike the upload
            // branch, which takes the boolean directly.
            if (NetworkConnection.processResponseFromServer(urlStr, postParams, ENCODING, new ScrapInputStreamProcess(articleList), true) < 400) {
                success = true;
            }
        }

        // A retry after reconnection repeats the whole request, including the image upload when
        // imagePath is set.
        if (tryToReconnection(context)) {
            return sendScrapData(context, articleList, append, title, gcc, cno, width, height, pageNo, folderNo, scrapType, imagePath, poly, keyword);
        }

        return success;
    }

	/**
	 * Requests pageSize scraps from folderNo for customer gcode, starting at offset, and parses
	 * them with the shared scrap parser into articleList.
	 */
	public static boolean getScrapList(Context context, ArrayList<ArticleInfo> articleList, final String gcode, final int folderNo, final int offset, final long pageSize) {
		boolean success = false;

		if (context == null)
			return false;
		
		String urlStr = context.getString(R.string.url_webapi) + context.getString(R.string.api_getScrapList);

		if (GlobalVariables.testApiList() != null) {
			String testUrl = GlobalVariables.testApiList().get("scrapList");

			if (testUrl != null && testUrl.length() > 0)
				urlStr = testUrl;
		}

		PostParams postParams = new PostParams();
		postParams.add("CUST_ID", gcode);
		postParams.add("CUST_FLDR_ID", String.valueOf(folderNo));
		postParams.add("OFFSET", String.valueOf(offset));
		postParams.add("PAGE_SIZE", String.valueOf(pageSize));

		if (DebugUtils.isDebugMode) Log.i(TAG, "getScrapList");

		if (NetworkConnection.processResponseFromServer(urlStr, postParams, ENCODING, new ScrapInputStreamProcess(articleList), true) < 400) {
			success = true;
		}

		if (tryToReconnection(context)) {
			return getScrapList(context, articleList, gcode, folderNo, offset, pageSize);
		}

		return success;
	}

	/**
	 * Fetches the scraps named by the id list text in scrapUdno, sent as CUST_SCRAP_ID_LST, using
	 * the same scrap parser as the paged overload.
	 */
	public static boolean getScrapList(Context context, ArrayList<ArticleInfo> articleList, String scrapUdno) {
		boolean success = false;

		if (context == null) {
			return false;
		}

		String urlStr = context.getString(R.string.url_webapi) + context.getString(R.string.api_getScrapByUdno);

		if (GlobalVariables.testApiList() != null) {
			String testUrl = GlobalVariables.testApiList().get("getScrapUdno");

			if (testUrl != null && testUrl.length() > 0)
				urlStr = testUrl;
		}

		PostParams postParams = new PostParams();
		postParams.add("CUST_SCRAP_ID_LST", scrapUdno);

		if (DebugUtils.isDebugMode) Log.i(TAG, "getScrapList");

		if (NetworkConnection.processResponseFromServer(urlStr, postParams, ENCODING, new ScrapInputStreamProcess(articleList), true) < 400) {
			success = true;
		}

		if (tryToReconnection(context)) {
			return getScrapList(context, articleList, scrapUdno);
		}

		return success;
	}

	/**
	 * Deletes the given scrap ids from folderNo. The ids are joined by ConvertUtils.toString into
	 * one CUST_SCRAP_ID_LST value, and any scrap entries in the reply are added to articleList by
	 * the scrap parser.
	 */
	public static boolean removeScrap(Context context, ArrayList<ArticleInfo> articleList, int folderNo, boolean append, Long... scrapUdno) {
		boolean success = false;

		if (context == null) {
			return false;
		}

		String urlStr = context.getString(R.string.url_webapi) + context.getString(R.string.api_removeScrap);

		if (GlobalVariables.testApiList() != null) {
			String testUrl = GlobalVariables.testApiList().get("delScrap");

			if (testUrl != null && testUrl.length() > 0)
				urlStr = testUrl;
		}

		PostParams postParams = new PostParams();
		postParams.add("CUST_SCRAP_ID_LST", ConvertUtils.toString(scrapUdno));
		postParams.add("CUST_FLDR_ID", String.valueOf(folderNo));
		postParams.add("refresh", append ? "1" : "0");

		if (DebugUtils.isDebugMode) Log.i(TAG, "removeScrap");

		if (NetworkConnection.processResponseFromServer(urlStr, postParams, ENCODING, new ScrapInputStreamProcess(articleList), true) < 400) {
			success = true;
		}

		if (tryToReconnection(context)) {
			return removeScrap(context, articleList, folderNo, append, scrapUdno);
		}

		return success;
	}

	/**
	 * Lists the pages and articles of publication gcc for the day in paperDate, sent as a
	 * year-month-day string. Each PAGE and ARTICLE element becomes an ArticleInfo added at its end
	 * tag. All of them receive the single PAPER_DATE value held in publishDate.
	 */
	public static boolean getNewspaperPageList(Context context, ArrayList<ArticleInfo> articleList, String gcc, long paperDate) {
		boolean success = false;

		if (context == null)
			return false;

		String urlStr = context.getString(R.string.url_webapi) + context.getString(R.string.api_getNewspaperPageList);

		if (GlobalVariables.testApiList() != null) {
			String testUrl = GlobalVariables.testApiList().get("pageList");

			if (testUrl != null && testUrl.length() > 0)
				urlStr = testUrl;
		}

		PostParams postParams = new PostParams();
		postParams.add("gcc", gcc);
		postParams.add("paper_date", ConvertUtils.millisToDateString(paperDate, ConvertUtils.TIME_YYYY_MM_DD));

		if (DebugUtils.isDebugMode) Log.i(TAG, "getNewspaperPageList");

		isReceivedDataFromServer = false;

		if (NetworkConnection.processResponseFromServer(urlStr, postParams, ENCODING, new InputStreamProcess<ArticleInfo>(articleList) {
			// Holds the reply's PAPER_DATE; entries closed before that tag appears get 0.
			long publishDate = 0;

			@Override
			public boolean process(InputStream is, String encoding) {
				return checkSessionDisconnected(is) == false && super.process(is, encoding);
			}

			@Override
			public boolean parsing(int eventType, @NonNull XmlPullParser parser) throws XmlPullParserException, IOException {
				switch (eventType) {
					case XmlPullParser.START_TAG:
						if (isReceivedDataFromServer == false)
						{
						    isReceivedDataFromServer = true;
                        }
						// PAGE and ARTICLE both replace result, so child tags are written to
						// whichever of the two was opened last.
						if (parser.getName().equalsIgnoreCase("ARTICLE")) {
							result = new ArticleInfo();
						} else if (parser.getName().equalsIgnoreCase("PAGE")) {
							result = new ArticleInfo();
						} else if (parser.getName().equalsIgnoreCase("PAPER_DATE")) {
							// The date is read only when the next event is text, so an empty
							// PAPER_DATE leaves publishDate unchanged.
							if (parser.next() == XmlPullParser.TEXT)
								publishDate = ConvertUtils.dateToMillis(parser.getText().trim(), ConvertUtils.TIME_YYYY_MM_DD);
						}
						else if (parser.getName().equalsIgnoreCase("CONTENTS")) {
							result.content = parser.nextText().trim();
						} else if (parser.getName().equalsIgnoreCase("CATEGORY")) {
							result.nctName = parser.nextText().trim();
						} else if (parser.getName().equalsIgnoreCase("CNO")) {
                            result.cno = ConvertUtils.toLong(parser.nextText());
                        } else if (parser.getName().equalsIgnoreCase("FILESIZE")) {
							result.fileSize = ConvertUtils.toInteger(parser.nextText());
						} else if (parser.getName().equalsIgnoreCase("IMAGE_HEIGHT")) {
							result.imageHeight = ConvertUtils.toInteger(parser.nextText());
						} else if (parser.getName().equalsIgnoreCase("IMAGE_NAME")) {
							result.imageName = parser.nextText().trim();
						} else if (parser.getName().equalsIgnoreCase("IMAGE_PATH")) {
							result.imagePath = parser.nextText().trim();
						} else if (parser.getName().equalsIgnoreCase("IMAGE_WIDTH")) {
							result.imageWidth = ConvertUtils.toInteger(parser.nextText());
						} else if (parser.getName().equalsIgnoreCase("IS_EXTRACT_PDF")) {
							result.isExtractPDF = ConvertUtils.toBoolean(parser.nextText());
						} else if (parser.getName().equalsIgnoreCase("ISN")) {
							result.isn = ConvertUtils.toInteger(parser.nextText());
						} else if (parser.getName().equalsIgnoreCase("KEYWORDS")) {
							result.keyword = parser.nextText().trim();
						} else if (parser.getName().equalsIgnoreCase("LINKED_ISN1")) {
							result.linkedISN1 = ConvertUtils.toInteger(parser.nextText());
						} else if (parser.getName().equalsIgnoreCase("LINKED_ISN2")) {
							result.linkedISN2 = ConvertUtils.toInteger(parser.nextText());
						} else if (parser.getName().equalsIgnoreCase("NCT")) {
							result.nct = parser.nextText().trim();
						} else if (parser.getName().equalsIgnoreCase("PAGE_NAME")) {
							result.pageName = parser.nextText().trim();
						} else if (parser.getName().equalsIgnoreCase("PAGE_NO")) {
							result.pageNo = ConvertUtils.toInteger(parser.nextText());
						} else if (parser.getName().equalsIgnoreCase("POLY")) {
							result.poly = ConvertUtils.polyToIntArray(parser.nextText().trim());
						} else if (parser.getName().equalsIgnoreCase("TITLE")) {
							result.subject = parser.nextText().trim();
						} else if (parser.getName().equalsIgnoreCase("UDNO")) {
							result.udno = ConvertUtils.toLong(parser.nextText());
						}
						break;

					case XmlPullParser.END_TAG:
						// End tags are matched without regard to case, so these lower-case names
						// match the upper-case start tags above.
						if (parser.getName().equalsIgnoreCase("article")) {
							result.publishDate = publishDate;
							resultList.add(result);
						}
						else if (parser.getName().equalsIgnoreCase("page")) {
							result.publishDate = publishDate;
							resultList.add(result);
						}

						break;
				}

				return false;
			}
		}, true) < 400) {
			success = true;
		}

		if (tryToReconnection(context)) {
			return getNewspaperPageList(context, articleList, gcc, paperDate);
		}

		return success;
	}

    /**
     * Searches for keyword across the given sct codes for the day in paperDate, asking for the
     * first page of up to 300 results. keyword must not be null because it is trimmed first.
     * articleList gets one ArticleInfo per ARTICLE. When the reply has allresult, it also gets a
     * summary entry carrying searchList and totalCount, in the position where that tag appears.
     */
    public static boolean searchRetail(Context context, ArrayList<ArticleInfo> articleList, String keyword, String contran, long paperDate, String... sctList) {
        boolean success = false;

        if (context == null) {
            return false;
        }

        String urlStr = context.getString(R.string.url_webapi) + context.getString(R.string.api_searchRetail);

        if (GlobalVariables.testApiList() != null) {
            String testUrl = GlobalVariables.testApiList().get("search");

            if (testUrl != null && testUrl.length() > 0)
                urlStr = testUrl;
        }

        PostParams postParams = new PostParams();
        postParams.add("Keyword", keyword.trim());
        postParams.add("sct_list", ConvertUtils.toString(sctList));
        postParams.add("contran", contran);
        postParams.add("category_list", "");
        postParams.add("ggroup", "F");
        postParams.add("PaperDate", ConvertUtils.millisToDateString(paperDate, ConvertUtils.TIME_YYYY_MM_DD));
        postParams.add("page_size", "300");
        postParams.add("page_num", "1");

        if (DebugUtils.isDebugMode) Log.i(TAG, "searchRetail");

        if (NetworkConnection.processResponseFromServer(urlStr, postParams, ENCODING, new InputStreamProcess<ArticleInfo>(articleList) {
            @Override
            public boolean process(InputStream is, String encoding) {
                return checkSessionDisconnected(is) == false && super.process(is, encoding);
            }

            @Override
            public boolean parsing(int eventType, @NonNull XmlPullParser parser) throws XmlPullParserException, IOException {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (parser.getName().equalsIgnoreCase("ARTICLE")) {
                            result = new ArticleInfo();
                        }
                        else if (parser.getName().equalsIgnoreCase("allresult")) {
                            // The allresult entry is added as soon as its start tag is read,
                            // because no end-tag branch handles it; totalCount is the number of
                            // strings ConvertUtils.toStringArray produced.
                            result = new ArticleInfo();
                            result.searchList = (ArrayList<String>) ConvertUtils.toStringArray(parser.nextText());
                            result.totalCount = result.searchList.size();
                            resultList.add(result);
                        }
                        else if (parser.getName().equalsIgnoreCase("CNO")) {
                            result.cno = ConvertUtils.toLong(parser.nextText());
                        }
                        else if (parser.getName().equalsIgnoreCase("CONTENTS")) {
                            result.content = parser.nextText().trim();
                        }
                        else if (parser.getName().equalsIgnoreCase("GCC")) {
                            result.gcc = parser.nextText().trim();
                        }
                        else if (parser.getName().equalsIgnoreCase("IMAGE_NAME")) {
                            result.imageName = parser.nextText().trim();
                        }
                        else if (parser.getName().equalsIgnoreCase("IMAGE_PATH")) {
                            result.imagePath = parser.nextText().trim();
                        }
                        else if (parser.getName().equalsIgnoreCase("KEYWORDS")) {
                            result.keyword = parser.nextText().trim();
                        }
                        else if (parser.getName().equalsIgnoreCase("NCT")) {
                            result.nct = parser.nextText().trim();
                        }
                        else if (parser.getName().equalsIgnoreCase("NCTNAME")) {
                            result.nctName = parser.nextText().trim();
                        }
                        else if (parser.getName().equalsIgnoreCase("PAGE_NAME")) {
                            result.pageName = parser.nextText().trim();
                        }
                        else if (parser.getName().equalsIgnoreCase("PAGE_NO")) {
                            result.pageNo = ConvertUtils.toInteger(parser.nextText());
                        }
                        else if (parser.getName().equalsIgnoreCase("POLY")) {
                            result.poly = ConvertUtils.polyToIntArray(parser.nextText().trim());
                        }
                        else if (parser.getName().equalsIgnoreCase("REGDATE")) {
                            // REGDATE is parsed with the year-to-minute pattern, unlike the
                            // date-only fields in the other parsers.
                            result.publishDate = ConvertUtils.dateToMillis(parser.nextText().trim(), ConvertUtils.TIME_YYYY_MM_DD_HH_MM);
                        }
                        else if (parser.getName().equalsIgnoreCase("TITLE")) {
                            result.subject = parser.nextText().trim();
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        if (parser.getName().equalsIgnoreCase("article")) {
                            resultList.add(result);
                        }

                        break;
                }

                return false;
            }
        }, true) < 400) {
            success = true;
        }

        if (tryToReconnection(context)) {
            return searchRetail(context, articleList, keyword, contran, paperDate, sctList);
        }

        return success;
    }

    /**
     * Searches for keyword in the pages of the given gcc codes for paperDate, with keyword sent
     * untrimmed, unlike searchRetail. Each page element becomes an ArticleInfo. A pageNoList
     * element becomes a separate entry whose searchList and totalCount hold the listed values.
     */
    public static boolean searchRC(Context context, ArrayList<ArticleInfo> articleList, String keyword, String contran, long paperDate, String... gccList) {
        boolean success = false;

        if (context == null) {
            return false;
        }

        String urlStr = context.getString(R.string.url_webapi) + context.getString(R.string.api_searchRC_new);

        if (GlobalVariables.testApiList() != null) {
            String testUrl = GlobalVariables.testApiList().get("searchRc");

            if (testUrl != null && testUrl.length() > 0)
                urlStr = testUrl;
        }

        PostParams postParams = new PostParams();
        postParams.add("Keyword", keyword);
        postParams.add("GCCList", ConvertUtils.toString(gccList));
        postParams.add("PaperDate", ConvertUtils.millisToDateString(paperDate, ConvertUtils.TIME_YYYY_MM_DD));
        postParams.add("contran", contran);

        if (DebugUtils.isDebugMode) Log.i(TAG, "searchRC");

        if (NetworkConnection.processResponseFromServer(urlStr, postParams, ENCODING, new InputStreamProcess<ArticleInfo>(articleList) {
            @Override
            public boolean process(InputStream is, String encoding) {
                return checkSessionDisconnected(is) == false && super.process(is, encoding);
            }

            @Override
            public boolean parsing(int eventType, @NonNull XmlPullParser parser) throws XmlPullParserException, IOException {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        // The page start tag opens a new entry, and the page end tag adds it;
                        // pageNoList entries are added immediately instead.
                        if (parser.getName().equalsIgnoreCase("page")) {
                            result = new ArticleInfo();
                        } else if (parser.getName().equalsIgnoreCase("pageNoList")) {
                            result = new ArticleInfo();
                            result.searchList = (ArrayList<String>) ConvertUtils.toStringArray(parser.nextText());
                            result.totalCount = result.searchList.size();
                            resultList.add(result);
                        } else if (parser.getName().equalsIgnoreCase("GCC")) {
                            result.gcc = parser.nextText().trim();
                        } else if (parser.getName().equalsIgnoreCase("image_name")) {
                            result.imageName = parser.nextText().trim();
                        } else if (parser.getName().equalsIgnoreCase("image_path")) {
                            result.imagePath = parser.nextText().trim();
                        } else if (parser.getName().equalsIgnoreCase("page_name")) {
                            result.pageName = parser.nextText().trim();
                        } else if (parser.getName().equalsIgnoreCase("page_no")) {
                            result.pageNo = ConvertUtils.toInteger(parser.nextText());
                        } else if (parser.getName().equalsIgnoreCase("paper_date")) {
                            result.publishDate = ConvertUtils.dateToMillis(parser.nextText().trim(), ConvertUtils.TIME_YYYY_MM_DD);
                        } else if (parser.getName().equalsIgnoreCase("SCTname")) {
                            result.sctName = parser.nextText().trim();
                        } else if (parser.getName().equalsIgnoreCase("NCT")) {
                            result.nct = parser.nextText().trim();
                        } else if (parser.getName().equalsIgnoreCase("NCTname")) {
                            result.nctName = parser.nextText().trim();
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        if (parser.getName().equalsIgnoreCase("page")) {
                            resultList.add(result);
                        }
                        break;
                }

                return false;
            }
        }, true) < 400) {
            success = true;
        }

        if (tryToReconnection(context)) {
            return searchRC(context, articleList, keyword, contran, paperDate, gccList);
        }

        return success;
    }

    /**
     * Fetches this app's notice. The URL resource is a format string filled with the package name,
     * nothing is posted, and no session check or reconnection runs. Tags missing from the reply
     * leave the matching fields of info unchanged.
     */
    public static boolean getNoticeInfo(Context context, final GlobalVariables.NoticeInfo info) {
        if (context == null) {
            return false;
        }

        String urlStr = String.format(Locale.getDefault(), context.getString(R.string.url_getNoticeInfo), context.getPackageName());

        if (GlobalVariables.testApiList() != null) {
            String testUrl = GlobalVariables.testApiList().get("notice");

            if (testUrl != null && testUrl.length() > 0)
                urlStr = testUrl;
        }

        if (DebugUtils.isDebugMode) Log.i(TAG, "getNoticeInfo");

        if (NetworkConnection.processResponseFromServer(urlStr, null, ENCODING, new InputStreamProcess<GlobalVariables.NoticeInfo>(info) {
            @Override
            public boolean parsing(int eventType, @NonNull XmlPullParser parser) throws XmlPullParserException, IOException {
                if (eventType == XmlPullParser.START_TAG) {
                    if (parser.getName().equalsIgnoreCase("no"))
                        result.no = ConvertUtils.toInteger(parser.nextText());
                    else if (parser.getName().equalsIgnoreCase("type"))
                        result.type = ConvertUtils.toInteger(parser.nextText());
                    else if (parser.getName().equalsIgnoreCase("url"))
                        result.url = parser.nextText();
                    else if (parser.getName().equalsIgnoreCase("src"))
                        result.src = parser.nextText();
                }

                return false;
            }
        }) < 400) {
            return true;
        }

        return false;
    }

    public static boolean getVersionInfo(Context context, final GlobalVariables.VersionInfo info) {
        if (context == null) {
            return false;
        }

        // Follows the same pattern as getNoticeInfo but passes a null encoding. supportVersion
        // goes to minVersion and currentVersion to curVersion as integers, while updateVersion is
        // kept as text in version.
        String urlStr = String.format(Locale.getDefault(), context.getString(R.string.url_getVersionInfo), context.getPackageName());

        if (GlobalVariables.testApiList() != null) {
            String testUrl = GlobalVariables.testApiList().get("version");

            if (testUrl != null && testUrl.length() > 0)
                urlStr = testUrl;
        }

        if (DebugUtils.isDebugMode) Log.i(TAG, "getVersionInfo");

        if (NetworkConnection.processResponseFromServer(urlStr, null, null, new InputStreamProcess<GlobalVariables.VersionInfo>(info) {
            @Override
            public boolean parsing(int eventType, @NonNull XmlPullParser parser) throws XmlPullParserException, IOException {
                if (eventType == XmlPullParser.START_TAG) {
                    if (parser.getName().equalsIgnoreCase("url"))
                        result.url = parser.nextText().trim();
                    else if (parser.getName().equalsIgnoreCase("supportVersion"))
                        result.minVersion = ConvertUtils.toInteger(parser.nextText());
                    else if (parser.getName().equalsIgnoreCase("currentVersion"))
                        result.curVersion = ConvertUtils.toInteger(parser.nextText());
                    else if (parser.getName().equalsIgnoreCase("updateVersion"))
                        result.version = parser.nextText().trim();
                    else if (parser.getName().equalsIgnoreCase("description"))
                        result.desc = parser.nextText().trim();
                }

                return false;
            }
        }) < 400) {
            return true;
        }

        return false;
    }

    /**
     * Posts gcode and a fixed Parent_Product_Seq to the contract URL, which comes from its own
     * resource rather than the web API base. The reply is read as plain text rather than XML, and
     * result.obj ends up holding its last line, or keeps the caller's value if the reply is empty.
     */
    public static boolean checkContract(Context context, String gcode, NetworkConnection.ForResultObject result) {
        boolean success = false;

        if (context == null) {
            return false;
        }

        String urlStr = context.getString(R.string.url_check_contract);

        PostParams postParams = new PostParams();
        postParams.add("gcode", gcode);
        postParams.add("Parent_Product_Seq", 3);

        if (GlobalVariables.get().testApiList != null) {
            String testUrl = GlobalVariables.get().testApiList.get("checkContract");

            if (testUrl != null && testUrl.length() > 0)
                urlStr = testUrl;
        }

        if (DebugUtils.isDebugMode) Log.i(TAG, "checkContract");

        if (NetworkConnection.processResponseFromServer(urlStr, postParams, ENCODING, new InputStreamProcess<NetworkConnection.ForResultObject>(result) {
            @Override
            public boolean process(InputStream is, String encoding) {
                // A null stream makes process return false before any read, leaving result.obj as
                // the caller set it.
                if (is == null)
                    return false;
                try {
                    // InputStreamReader without a charset decodes with the platform default rather
                    // than ENCODING.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                    String line;

                    // Keeps the last line of the response
                    while ((line = reader.readLine()) != null) {
                        result.obj = line;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                return true;
            }
        }, true) < 400) {
            success = true;
        }

        // This parser does not call checkSessionDisconnected, so whether a retry happens depends
        // only on the flags left by earlier requests.
        if (tryToReconnection(context)) {
            return checkContract(context, gcode, result);
        }

        return success;
    }

    /**
     * Parser shared by the scrap requests. Each CONTENTS_DETAIL element becomes an ArticleInfo in
     * the list. A DATA element becomes a counter entry holding the scrap id, cno and page-number
     * lists. Like the other session-aware parsers, it skips parsing when checkSessionDisconnected
     * reports a lost session.
     */
    static class ScrapInputStreamProcess extends InputStreamProcess<ArticleInfo> {
        public ScrapInputStreamProcess(ArrayList<ArticleInfo> articleList) {
            super(articleList);
        }

        /**
         * Replaced at each DATA start tag and added to the list at DATA's end only if its
         * totalCount is above -1; SCRAPLIST sets totalCount to the list size, which always passes
         * that check.
         */
        ArticleInfo counter = new ArticleInfo();

        @Override
        public boolean process(InputStream is, String encoding) {
            return checkSessionDisconnected(is) == false && super.process(is, encoding);
        }

        @Override
        public boolean parsing(int eventType, @NonNull XmlPullParser parser) throws XmlPullParserException, IOException {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    if (parser.getName().equalsIgnoreCase("CONTENTS_DETAIL")) {
                        result = new ArticleInfo();
                    } else if (parser.getName().equalsIgnoreCase("GCC")) {
                        result.gcc = parser.nextText().trim();
                    } else if (parser.getName().equalsIgnoreCase("CUST_SCRAP_ID")) {
                        result.udno = ConvertUtils.toLong(parser.nextText());
                    } else if (parser.getName().equalsIgnoreCase("PAPER_DATE")) {
                        result.publishDate = ConvertUtils.dateToMillis(parser.nextText(), ConvertUtils.TIME_YYYY_MM_DD);
                    }
                    else if (parser.getName().equalsIgnoreCase("CNO")) {
                        // The literal NULL, which sendScrapData sends for a missing cno, page
                        // number or poly, leaves the field unchanged here and in the PAGE_NUM and
                        // POLY branches below; any other text is converted.
                        String obj = parser.nextText().trim();
                        if (obj.equals("NULL")) {
                        } else {
                            result.cno = ConvertUtils.toInteger(obj);
                        }
                    } else if (parser.getName().equalsIgnoreCase("PAGE_NUM")) {
                        String obj = parser.nextText().trim();
                        if (obj.equals("NULL")) {
                        } else {
                            result.pageNo = ConvertUtils.toInteger(obj);
                        }
                    } else if (parser.getName().equalsIgnoreCase("SCRAP_TITLE")) {
                        result.subject = parser.nextText().trim();
                    } else if (parser.getName().equalsIgnoreCase("FILE_PATH")) {
                        result.imagePath = parser.nextText().trim();
                    } else if (parser.getName().equalsIgnoreCase("FILE_NM")) {
                        result.imageName = parser.nextText().trim();
                    } else if (parser.getName().equalsIgnoreCase("POLY")) {
                        String obj = parser.nextText().trim();
                        if (obj.equals("NULL")) {
                        } else {
                            result.poly = ConvertUtils.polyToIntArray(obj);
                        }
                    } else if (parser.getName().equalsIgnoreCase("SCH_KEYWORD")) {
                        result.keyword = parser.nextText().trim();
                    }

                    else if (parser.getName().equalsIgnoreCase("PAGE_NAME")) {
                        result.pageName = parser.nextText().trim();
                    }
                    else if (parser.getName().equalsIgnoreCase("NCTNAME")) {
                        result.nctName = parser.nextText().trim();
                    } else if (parser.getName().equalsIgnoreCase("SCTNAME")) {
                        result.sctName = parser.nextText().trim();
                    }

                    else if (parser.getName().equalsIgnoreCase("DATA")) {
                        counter = new ArticleInfo();
                    } else if (parser.getName().equalsIgnoreCase("SCRAPLIST")) {
                        // The counter's totalCount is the number of ids in SCRAPLIST, so an empty
                        // list gives 0 and still adds the counter at DATA's end.
                        counter.scrapList = (ArrayList<Long>) ConvertUtils.toLongArray(parser.nextText().trim());
                        counter.totalCount = counter.scrapList.size();
                    } else if (parser.getName().equalsIgnoreCase("SCRAPCNOLIST")) {
                        counter.cnoList = (ArrayList<Long>) ConvertUtils.toLongArray(parser.nextText().trim());
                    } else if (parser.getName().equalsIgnoreCase("SCRAPPAGENUMLIST")) {
                        counter.pageNoList = (ArrayList<Long>) ConvertUtils.toLongArray(parser.nextText().trim());
                    }

                    break;

                case XmlPullParser.END_TAG:
                    // A detail entry is added only at its own end tag, so all its child tags must
                    // lie inside CONTENTS_DETAIL to reach it.
                    if (parser.getName().equalsIgnoreCase("CONTENTS_DETAIL")) {
                        resultList.add(result);
                    }
                    else if (parser.getName().equalsIgnoreCase("DATA") && counter.totalCount > -1) {
                        resultList.add(counter);
                    }

                    break;
            }

            return false;
        }
    }
}
