/*
 * Holds the run's shared static state: the driver and wait created by browser setup, the page
 * element locators, machine details, the stopwatch with its seven-slot timing array and index, the
 * run date and time, and the loaded config. Execute mutates these fields in place, so the order of
 * its calls determines their values.
 */
package code;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import org.apache.commons.lang3.time.StopWatch;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.support.ui.WebDriverWait;

public class Global_Var {

	static WebDriver driver;
	static WebDriverWait wait ;
	static String strWambo_BaseURL;
	static String strUserName;
	static String strPassword;
	
	// Details of objects used on the Wambo pages
	static String strUsername_TextBox_ID = "user_login";
	static String strPassword_TextBox_ID = "user_password";
	/**
	 * CSS attribute selectors compare exact strings, so class='button ' requires the trailing
	 * space and the exact class order.
	 */
	static String strSign_IN_Button_cssSelector = "button[class='button '][type='submit']";
	static String strSearch_Box_ID = "need_input";
	static String strADD_To_Basket_Btn_ID = "add_to_cart_6";
	static String strRead_And_Acknowledge_Checkbox_ID = "popup_requisition_line_form_response_attributes";
	static String strSave_To_Cart_Btn_cssSelector = "button[class='ui-button ui-widget ui-state-default ui-corner-all ui-button-text-only'][type='button'][classname='green'][role='button']";
	static String strReview_Basket_btn_cssSelector = "a[id='cart'][href='/requisition_headers/edit_cart']";			
	static String strClear_Basket_ID	=	"clear_requisition_cart_link";
	static String strSelect_Checkbox_ID	=	"checked_lines_";
	static String strDelete_Button_ID	=	"delete_all";
	/**
	 * By.linkText matches this as the link's full visible text.
	 */
	static String strLogout_Link = "Sign Out";			

	// All global variables are declared here
	public static String PC_User_Name = System.getProperty("user.name");
	public static String Host_Name = null;
	public static String IP_Address = null;	
	static String strCurr_User_Directory = System.getProperty("user.dir");	
	public static String COMMA_DELIMITER = ",";
	public static String NEW_LINE_SEPARATOR = "\n";		
	static String Google_Ping_Milli_Seconds ;
	/**
	 * The array holds the seven page timings recorded per run, and index points to the next free
	 * slot.
	 */
	static String[] Load_Time = new String[7];
	static StopWatch Page_Load_Time= new StopWatch();	
	static SimpleDateFormat date_Format = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * The date is captured once at class load, so both formatted strings below show that moment.
	 * These fields must come before the strings that use them, because static fields initialize in
	 * textual order.
	 */
	static Date date = new Date();
	public static String curr_date_yyyyMMdd =  date_Format.format(date);
	static SimpleDateFormat time_Format = new SimpleDateFormat("HH:mm");
	public static String curr_Time_hhmm =  time_Format.format(date);	
	static int index = 0;
	/**
	 * This boxed Boolean starts true, and only a timed-out ping sets it to false.
	 */
	public static Boolean Internet_Connected_Flag = true;
	static String browser_Version;
	static String exception_Stacktrace = null;	
	static String error_Message = null;
	static Properties config = new Properties();

}
