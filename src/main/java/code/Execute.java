/*
 * Runs a timed browser check of the Wambo site: main loads the config, shows a five-second notice
 * and pings the configured address. If no ping request timed out, it starts an IE or Chrome driver
 * and walks a login, search, add-to-basket, delete and logout flow. All state lives in
 * Global_Var's static fields: the driver and wait, the shared StopWatch, and the Load_Time array
 * with its index. Each timed page runs start, a wait for one element, then
 * generic_Steps_To_Record_Time. Caught exceptions are not printed; their trace text is kept in
 * Global_Var.exception_Stacktrace.
 */
package code;

import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.openqa.selenium.Alert;
import org.openqa.selenium.By;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.ie.InternetExplorerDriver;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

public class Execute {

	/**********************************************************************************************
	  Name   	      : main
	  Function  	  : This method reads the config, shows the notice, checks the internet
	  					and runs the Wambo script with the browser of the config
	***********************************************************************************************/

	public static void main(String[] args) throws Exception{
		// The path is relative, so the program must be started from the directory that holds
		// properties/, and the browser and ping_address keys read below come from this file.
		Global_Var.config.load(new FileInputStream("properties/config.properties"));
		messageBox();
		ping_Google_DNS(Global_Var.config.getProperty("ping_address"));
		// This stays true unless a ping output line contained "Request timed out.", so a ping that
		// fails to start still lets the run go on.
		if(Global_Var.Internet_Connected_Flag){
			// Any browser value other than "ie" selects Chrome, and a missing key makes
			// getProperty return null so the equals call throws.
			if(Global_Var.config.getProperty("browser").equals("ie")){
				with_IE_Browser();
			}else{
				with_Chrome_Browser();
			}
			generic_Steps_For_Main_Wambo_Script();
		}
	}

	/**********************************************************************************************
	  Name   	      : generic_Steps_To_Record_Time
	  Function  	  : This method stops the current page, get the time and
	  					print into console. Reset the stop watch
	                    Parameters : Page name                
	***********************************************************************************************/

	static void generic_Steps_To_Record_Time(String Page_Name){
		try{			
			// The StopWatch must be running here. Stop followed by reset returns it to the
			// unstarted state, which the next start() in the flow needs, because StopWatch refuses
			// start() while it is running or stopped.
			Global_Var.Page_Load_Time.stop();
			// toString gives the elapsed time as H:mm:ss.SSS, for example 0:00:02.315, which is
			// the form the get_Time_in_* helpers split apart.
			Global_Var.Load_Time[Global_Var.index]=Global_Var.Page_Load_Time.toString();
			System.out.println(Page_Name+":Load Time:"+Global_Var.Load_Time[Global_Var.index]);		
			Global_Var.Page_Load_Time.reset();
			// index counts the recorded pages. Load_Time has seven slots, matching the seven
			// timings of the main flow, so an eighth call would run past the array and end in the
			// catch below.
			Global_Var.index +=1;
		}catch(Exception e){
			get_ExceptionStacktrace(e);
		}
	}


	/********************************************************************************************
	  Name   	     : get_HostName_IPAddress
	   	  
	  Function       : This method gets the host name and IP address of the PC           
	*********************************************************************************************/

	static void get_HostName_IPAddress(){
		try {
			String temp = InetAddress.getLocalHost().toString();
			Global_Var.Host_Name = temp.split("/")[0];
			Global_Var.IP_Address = temp.split("/")[1];
		} catch (Exception e){
			get_ExceptionStacktrace(e);
		}
	}


	/********************************************************************************************
	  Name   	     : generic_Steps_For_Main_Wambo_Script
	   	  
	  Function       : This method mimics regular user actions. Login, search a product, add it to
	                   the basket, delete it and logout            
	*********************************************************************************************/

	static void generic_Steps_For_Main_Wambo_Script(){
		try{
			get_HostName_IPAddress();
			// This is called before the site is opened, because the base URL, user name and
			// password used below are read from Global_Var fields that this class does not set.
			Salesforce_Integration.get_Wambo_Credentials();
			// The watch starts before driver.get, so the login page time includes the navigation.
			Global_Var.Page_Load_Time.start();			
			Global_Var.driver.get(Global_Var.strWambo_BaseURL);			
			Global_Var.wait.until(ExpectedConditions.visibilityOfAllElementsLocatedBy(By.id(Global_Var.strUsername_TextBox_ID)));
			generic_Steps_To_Record_Time("Login Page");
			Global_Var.driver.findElement(By.id(Global_Var.strUsername_TextBox_ID)).sendKeys(Global_Var.strUserName);
			Global_Var.driver.findElement(By.id(Global_Var.strPassword_TextBox_ID)).sendKeys(Global_Var.strPassword);
			Global_Var.driver.findElement(By.cssSelector(Global_Var.strSign_IN_Button_cssSelector)).click();

			// The home page time runs from just after the sign-in click until the search box is
			// visible.
			Global_Var.Page_Load_Time.start();								
			Global_Var.wait.until(ExpectedConditions.visibilityOfElementLocated(By.id(Global_Var.strSearch_Box_ID)));
			generic_Steps_To_Record_Time("Home Page");
			Global_Var.driver.findElement(By.id(Global_Var.strSearch_Box_ID)).sendKeys("didan");
			Global_Var.driver.findElement(By.id("go")).click();

			// The add-to-basket click is not timed; the next timing covers the popup that follows
			// it.
			Global_Var.wait.until(ExpectedConditions.visibilityOfAllElementsLocatedBy(By.id(Global_Var.strADD_To_Basket_Btn_ID)));
			Global_Var.driver.findElement(By.id(Global_Var.strADD_To_Basket_Btn_ID)).click();

			// Although labelled Product Search, this time runs from after the add click until the
			// acknowledge checkbox appears.
			Global_Var.Page_Load_Time.start();	
			Global_Var.wait.until(ExpectedConditions.visibilityOfAllElementsLocatedBy(By.id(Global_Var.strRead_And_Acknowledge_Checkbox_ID)));
			generic_Steps_To_Record_Time("Product Search");
			Global_Var.driver.findElement(By.id(Global_Var.strRead_And_Acknowledge_Checkbox_ID)).click();						

			Global_Var.wait.until(ExpectedConditions.visibilityOfAllElementsLocatedBy(By.cssSelector(Global_Var.strSave_To_Cart_Btn_cssSelector)));
			Global_Var.driver.findElement(By.cssSelector(Global_Var.strSave_To_Cart_Btn_cssSelector)).click();

			Global_Var.Page_Load_Time.start();					
			Global_Var.wait.until(ExpectedConditions.visibilityOfAllElementsLocatedBy(By.cssSelector(Global_Var.strReview_Basket_btn_cssSelector)));			
			// The flow waits for both visibility and clickability before recording, so Product
			// Save covers the basket button becoming usable.
			Global_Var.wait.until(ExpectedConditions.elementToBeClickable(By.cssSelector(Global_Var.strReview_Basket_btn_cssSelector)));
			generic_Steps_To_Record_Time("Product Save");

			// This fixed two-second pause comes after the timing is recorded, so it counts toward
			// no stored value.
			Thread.sleep(2000);
			Global_Var.driver.findElement(By.cssSelector(Global_Var.strReview_Basket_btn_cssSelector)).click();

			Global_Var.Page_Load_Time.start();					
			Global_Var.wait.until(ExpectedConditions.visibilityOfAllElementsLocatedBy(By.id(Global_Var.strClear_Basket_ID)));
			generic_Steps_To_Record_Time("Basket Review Page");

			Global_Var.wait.until(ExpectedConditions.visibilityOfAllElementsLocatedBy(By.id(Global_Var.strSelect_Checkbox_ID)));
			Global_Var.driver.findElement(By.id(Global_Var.strSelect_Checkbox_ID)).click();

			Global_Var.wait.until(ExpectedConditions.visibilityOfAllElementsLocatedBy(By.id(Global_Var.strDelete_Button_ID)));
			Global_Var.driver.findElement(By.id(Global_Var.strDelete_Button_ID)).click();

			Global_Var.Page_Load_Time.start();					
			// alertIsPresent returns the confirmation alert raised by the delete click, or throws
			// TimeoutException after the wait's 30 seconds.
			Alert alert = Global_Var.wait.until(ExpectedConditions.alertIsPresent());      		     	         			
			// Suspending the watch around the 500 ms sleep keeps that pause out of the Product
			// Delete time, and resume continues the same run instead of restarting it.
			Global_Var.Page_Load_Time.suspend();
			Thread.sleep(500);
			Global_Var.Page_Load_Time.resume();
			alert.accept(); 
			generic_Steps_To_Record_Time("Product Delete Page");

			Global_Var.wait.until(ExpectedConditions.visibilityOfAllElementsLocatedBy(By.linkText(Global_Var.strLogout_Link)));
			Global_Var.driver.findElement(By.linkText(Global_Var.strLogout_Link)).click();

			Global_Var.Page_Load_Time.start();				
			Global_Var.wait.until(ExpectedConditions.visibilityOfAllElementsLocatedBy(By.cssSelector(Global_Var.strSign_IN_Button_cssSelector)));
			generic_Steps_To_Record_Time("Logout");

			// This is reached only after all seven timings are stored, so Load_Time is full at
			// this point.
			Salesforce_Integration.insert_Wambo_Script_Timing();
			Global_Var.driver.close();
		}catch(InterruptedException e){
			get_ExceptionStacktrace(e);
		}
	}


	/********************************************************************************************
	  Name   	     : get_Browser_Version
	   	  
	  Function       : This method gets the version of the current driver's browser            
	*********************************************************************************************/

	static String get_Browser_Version(){
		// ChromeDriver and InternetExplorerDriver both extend RemoteWebDriver, so the cast holds
		// for either driver the setup methods create, and getVersion reads the browser version
		// capability.
		return ((RemoteWebDriver) Global_Var.driver).getCapabilities().getVersion();
	}

	
	/********************************************************************************************
	  Name   	     : messageBox
	   	  
	  Function       : This method is to display custom popup message            
	*********************************************************************************************/
	
	static void messageBox() throws InterruptedException{
		try{
			String message1="The Wambo performance script will run shortly.";
			String message2= "It should only last a few seconds, please do not close the browser.";
			// The dialog is not modal, so setVisible returns at once and the sleep below holds
			// main for five seconds before the browser starts.
			JDialog dialog = new JDialog();
			JPanel panel = new JPanel();
			JLabel label1 = new JLabel(message1);
			JLabel label2 = new JLabel(message2);
			panel.add(label1);
			panel.add(label2);
			dialog.add(panel);
			dialog.setSize(new Dimension(500, 150));			
			dialog.setLocation(400,400);		
			dialog.setResizable(false);
			dialog.setVisible(true);
			Thread.sleep(5000);
			dialog.setVisible(false);
			dialog.dispose();
		}catch(Exception e){
			get_ExceptionStacktrace(e);
		}
	}
	

	/********************************************************************************************
	  Name   	      : ping_Google_DNS
	   	  
	  Function       : This method is to ping Google DNS. Check the internet connection           
	*********************************************************************************************/

	static void ping_Google_DNS(String ip_Address){
		try {
			String command = "ping " +  ip_Address;
			// The lines matched below follow the Windows ping format, where ping sends four
			// requests and exits by default, which lets the read loop end.
			Process p = Runtime.getRuntime().exec(command);
			BufferedReader inputStream = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String s;
			while ((s = inputStream.readLine()) != null) {
				System.out.println(s);
				if(s.contains("Average")){
					// On a summary line such as "Minimum = 10ms, Maximum = 14ms, Average = 12ms",
					// the third comma field is " Average = 12ms", and removing the non-digits
					// leaves 12.
					Global_Var.Google_Ping_Milli_Seconds = s.split(",")[2].replaceAll("\\D+","");
				}
				// A single timed-out request marks the connection as down, even if other replies
				// arrived.
				if(s.contains("Request timed out.")){
					Global_Var.Internet_Connected_Flag = false;
				}
			}
		} catch (Exception e){
			get_ExceptionStacktrace(e);
		}
	}

	

	/********************************************************************************************
	  Name   	     : get_Time_in_Mins
	   	  
	  Function       : This method is to separate the minutes from the time extracted from stop watch           
	*********************************************************************************************/

	static String get_Time_in_Mins(String str){
		// This takes the watch string H:mm:ss.SSS, so 0:03:07.450 gives 03.
		return str.split(":")[1];
	}


	/********************************************************************************************
	  Name   	     : get_Time_in_Seconds
	   	  
	  Function       : This method is to separate the seconds from the time extracted from stop watch           
	*********************************************************************************************/

	static String get_Time_in_Seconds(String str){
		// For 0:03:07.450 the third colon field is 07.450. The dot is escaped because split takes
		// a regex, and the part before the dot, 07, is returned.
		str = str.split(":")[2];
		return str.split("\\.")[0];
	}


	/********************************************************************************************
	  Name   	     : get_Time_in_Milli_Seconds
	   	  
	  Function       : This method is to separate the milli seconds from the time extracted from stop watch           
	*********************************************************************************************/
	
	static String get_Time_in_Milli_Seconds(String str){
		// For 0:03:07.450 the part after the dot, 450, is returned.
		str = str.split(":")[2];
		return str.split("\\.")[1];
	}


	/********************************************************************************************
	  Name   	     : with_IE_Browser
	   	  
	  Function       : This method initialize the Internet explorer driver and set the wait for browser            
	*********************************************************************************************/

	static void with_IE_Browser(){
		try{
			DesiredCapabilities capabilities=new DesiredCapabilities();  
			// These IE driver capabilities skip the Protected Mode zone check and require the
			// browser window to have focus during input.
			capabilities.setCapability("ignoreProtectedModeSettings", true);  
			capabilities.setCapability("requireWindowFocus", true);  
			// The executable path must be set before the driver is constructed, because the
			// constructor reads it to start the driver server.
			System.setProperty("webdriver.ie.driver","properties/IEDriverServer.exe");				
			Global_Var.driver = new InternetExplorerDriver(capabilities);
			Global_Var.driver.manage().window().maximize();			
			// The 30 is the timeout in seconds, shared by every wait in the flow.
			Global_Var.wait = new WebDriverWait(Global_Var.driver,30);
			Global_Var.browser_Version = get_Browser_Version();						
		} catch (Exception e){
			get_ExceptionStacktrace(e);
		}
	}


	/********************************************************************************************
	  Name   	     : with_Chrome_Browser
	   	  
	  Function       : This method initialize the Chrome driver and set the wait for browser            
	 *********************************************************************************************/

	static void with_Chrome_Browser(){
		try{
			ChromeOptions chromeOptions = new ChromeOptions();
			chromeOptions.addArguments("chrome.switches","--disable-extensions");
			// Chrome is maximized by a launch argument, whereas the IE path maximizes through the
			// window API after launch.
			chromeOptions.addArguments("--start-maximized");	        
			System.setProperty("webdriver.chrome.driver","properties/chromedriver.exe");			
			Global_Var.driver = new ChromeDriver(chromeOptions);			
			Global_Var.wait = new WebDriverWait(Global_Var.driver,30);
			Global_Var.browser_Version = get_Browser_Version();			
		} catch (Exception e){
			get_ExceptionStacktrace(e);
		}
	}

	
	/********************************************************************************************
	  Name   	     : get_ExceptionStacktrace
	  Function       : This method is to get the exception stack trace           
	*********************************************************************************************/
		
	static void get_ExceptionStacktrace(Exception e) {	
		// Each call overwrites the previous trace, so only the latest caught exception is kept.
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);		
		Global_Var.exception_Stacktrace = sw.toString();				
	}
}
