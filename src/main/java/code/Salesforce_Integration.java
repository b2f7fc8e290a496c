package code;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * Calls Salesforce's REST API through HttpURLConnection and org.json; every API call here signs in
 * on its own first.
 */
public class Salesforce_Integration {

	/**
	 * The order matters: insert_Wambo_Script_Timing writes entry i of Global_Var.Load_Time into
	 * field i, so Load_Time needs at least as many entries as this array.
	 */
	static String[] Load_Time_Fields = {"Login_Page__c", "Home_Page__c", "Product_Search__c", "Product_Save__c",
			"Basket_Review_Page__c", "Product_Delete_Page__c", "Logout__c"};

	/********************************************************************************************
	  Name   	     : send_Request
	  Function       : This method sends one request to Salesforce and returns its JSON answer.
	                   Without a token it is the sign in, with a form for body
	                   Parameters : Method, URL, access token, body
	*********************************************************************************************/

	static JSONObject send_Request(String method, String url, String access_Token, String body) throws Exception{
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setRequestMethod(method);
		if(access_Token != null){
			con.setRequestProperty("Authorization", "Bearer " + access_Token);
		}
		if(body != null){
			con.setDoOutput(true);
			// Only the sign in goes without a token, and the OAuth token endpoint takes a form;
			// the REST calls take JSON.
			con.setRequestProperty("Content-Type", access_Token == null ? "application/x-www-form-urlencoded" : "application/json");
			con.getOutputStream().write(body.getBytes("UTF-8"));
		}
		int code = con.getResponseCode();
		// For codes of 400 and up HttpURLConnection throws from getInputStream, so the body is
		// read from the error stream; the \A delimiter makes next() return the whole answer at
		// once.
		String answer = new Scanner(code < 400 ? con.getInputStream() : con.getErrorStream(), "UTF-8").useDelimiter("\\A").next();
		if(code >= 400){
			throw new Exception("Salesforce answered HTTP " + code + ": " + answer);
		}
		return new JSONObject(answer);
	}


	/********************************************************************************************
	  Name   	     : sign_In
	  Function       : This method signs in to Salesforce with the integration user of the config
	                   (OAuth username-password flow) and returns the access token and instance URL
	*********************************************************************************************/

	static JSONObject sign_In() throws Exception{
		String body = "grant_type=password";
		for(String key : new String[] {"client_id", "client_secret", "username", "password"}){
			// Each value is URL encoded so that signs such as & or = in a secret or password keep
			// the form intact; all four sf_ settings must be set.
			body += "&" + key + "=" + URLEncoder.encode(Global_Var.config.getProperty("sf_" + key), "UTF-8");
		}
		return send_Request("POST", Global_Var.config.getProperty("sf_login_url") + "/services/oauth2/token", null, body);
	}


	/********************************************************************************************
	  Name   	     : send_To_Salesforce_API
	  Function       : This method signs in and sends one request to Salesforce's REST API
	                   Parameters : Method, path under /services/data/v58.0/, JSON body
	*********************************************************************************************/

	static JSONObject send_To_Salesforce_API(String method, String api_Path, String json) throws Exception{
		// A fresh token is fetched for every call, so each API request costs two round trips.
		JSONObject token = sign_In();
		return send_Request(method, token.getString("instance_url") + "/services/data/v58.0/" + api_Path, token.getString("access_token"), json);
	}


	/********************************************************************************************
	  Name   	     : get_Wambo_Credentials
	  Function       : This method reads the Wambo URL, user name and password from Salesforce
	*********************************************************************************************/

	static void get_Wambo_Credentials(){
		try{
			String query = URLEncoder.encode("SELECT Base_URL__c, User_Name__c, Password__c FROM Wambo_Credential__c LIMIT 1", "UTF-8");
			// Only the first record is used; with none, getJSONObject(0) throws and the Global_Var
			// credentials keep their earlier values.
			JSONObject record = send_To_Salesforce_API("GET", "query?q=" + query, null).getJSONArray("records").getJSONObject(0);
			Global_Var.strWambo_BaseURL = record.getString("Base_URL__c");
			Global_Var.strUserName = record.getString("User_Name__c");
			Global_Var.strPassword = record.getString("Password__c");
		}catch(Exception e){
			// Failures are not thrown on but handed to Execute.get_ExceptionStacktrace, so the
			// caller carries on.
			Execute.get_ExceptionStacktrace(e);
		}
	}


	/********************************************************************************************
	  Name   	     : get_Load_Time_in_Seconds
	  Function       : This method turns a time of the stop watch into seconds ("00:01:02.345" is 62.345)
	*********************************************************************************************/

	static double get_Load_Time_in_Seconds(String str){
		int seconds = Integer.parseInt(Execute.get_Time_in_Mins(str)) * 60 + Integer.parseInt(Execute.get_Time_in_Seconds(str));
		// Minutes and seconds are summed and the milliseconds glued on as the fraction: 1 min 2 s
		// and "345" give 62 + ".345" = 62.345. The milliseconds must be three digits, since "45"
		// would read as .45.
		return Double.parseDouble(seconds + "." + Execute.get_Time_in_Milli_Seconds(str));
	}


	/********************************************************************************************
	  Name   	     : insert_Wambo_Script_Timing
	  Function       : This method records the load time of each page and the details of the PC
	                   in Salesforce
	*********************************************************************************************/

	static void insert_Wambo_Script_Timing(){
		try{
			JSONObject record = new JSONObject();
			record.put("PC_User_Name__c", Global_Var.PC_User_Name);
			record.put("Host_Name__c", Global_Var.Host_Name);
			record.put("IP_Address__c", Global_Var.IP_Address);
			record.put("Run_Date__c", Global_Var.curr_date_yyyyMMdd);
			record.put("Run_Time__c", Global_Var.curr_Time_hhmm);
			record.put("Browser_Version__c", Global_Var.browser_Version);
			record.put("Google_Ping_ms__c", Global_Var.Google_Ping_Milli_Seconds);
			record.put("Internet_Connected__c", Global_Var.Internet_Connected_Flag);
			record.put("Exception_Stacktrace__c", Global_Var.exception_Stacktrace);
			record.put("Error_Message__c", Global_Var.error_Message);
			for(int i = 0; i < Load_Time_Fields.length; i++){
				// Stored as numbers of seconds; a time that can't be parsed ends the method before
				// anything is sent.
				record.put(Load_Time_Fields[i], get_Load_Time_in_Seconds(Global_Var.Load_Time[i]));
			}
			JSONObject answer = send_To_Salesforce_API("POST", "sobjects/Wambo_Script_Timing__c/", record.toString());
			System.out.println("Wambo_Script_Timing__c record:" + answer.getString("id"));
		}catch(Exception e){
			Execute.get_ExceptionStacktrace(e);
		}
	}
}
