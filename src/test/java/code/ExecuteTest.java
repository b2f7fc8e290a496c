/*
 * Runs Execute.main end to end against two local HTTP servers started in separate JVMs, then reads
 * the inserted timing record back through Salesforce_Integration to check that it was stored.
 * Further tests cover a refused Salesforce sign-in, a ping that gets no answer, and the splitting
 * of a stopwatch time. The servers start once before all tests and are destroyed after them. The
 * tests share Global_Var's static state, so several of them reset the fields they check.
 */
package code;

import static org.junit.Assert.*;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLEncoder;

import javax.swing.JDialog;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ExecuteTest {

	static Process salesforce, wambo;

	@BeforeClass
	public static void start_Stand_Ins() throws Exception{
		salesforce = new ProcessBuilder("java", "stubs/Salesforce.java").inheritIO().start();
		wambo = new ProcessBuilder("java", "stubs/Wambo.java").inheritIO().start();
		// Waits until both ports accept a connection, trying up to 61 times per port with 500 ms
		// between tries (about 30 s), and rethrows the last connection error if a port never
		// opens.
		for(int port : new int[] {8282, 8181}){
			for(int tries = 0; ; tries++){
				try(Socket socket = new Socket("127.0.0.1", port)){
					break;
				}catch(Exception e){
					if(tries == 60) throw e;
					Thread.sleep(500);
				}
			}
		}
	}

	@AfterClass
	public static void stop_Stand_Ins(){
		salesforce.destroy();
		wambo.destroy();
	}

	@Test
	public void main_times_the_journey_and_records_it_in_Salesforce() throws Exception{
		boolean[] notice_Shown = {false};
		// Any window event whose source is a JDialog sets the flag, so the test can later check
		// that main showed some dialog during the run.
		Toolkit.getDefaultToolkit().addAWTEventListener(event -> notice_Shown[0] |= event.getSource() instanceof JDialog, AWTEvent.WINDOW_EVENT_MASK);
		// Cleared first so that a stack trace left by another test, such as the refused sign-in
		// below, cannot fail the assertNull.
		Global_Var.exception_Stacktrace = null;
		Execute.main(new String[0]);
		Global_Var.driver.quit();
		assertNull(Global_Var.exception_Stacktrace);
		assertTrue(notice_Shown[0]);
		assertTrue(Global_Var.Google_Ping_Milli_Seconds.matches("\\d+"));
		for(String load_Time : Global_Var.Load_Time){
			assertTrue(load_Time.matches("\\d\\d:\\d\\d:\\d\\d\\.\\d{3}"));
		}
		// Index 5 is the Product_Delete_Page__c time in Load_Time_Fields, and it must be under
		// half a second.
		assertTrue(Salesforce_Integration.get_Load_Time_in_Seconds(Global_Var.Load_Time[5]) < 0.5);
		String query = URLEncoder.encode("SELECT Host_Name__c, Browser_Version__c, Login_Page__c FROM Wambo_Script_Timing__c", "UTF-8");
		JSONObject answer = Salesforce_Integration.send_To_Salesforce_API("GET", "query?q=" + query, null);
		// Takes the last returned record, the one this run inserted, in case the server already
		// holds earlier ones.
		JSONObject record = answer.getJSONArray("records").getJSONObject(answer.getInt("totalSize") - 1);
		assertEquals(InetAddress.getLocalHost().getHostName(), record.getString("Host_Name__c"));
		assertTrue(record.getString("Browser_Version__c").matches("\\d+\\.[\\d.]+"));
		// Delta 0: the value sent as a JSON number must come back exactly as
		// get_Load_Time_in_Seconds computes it.
		assertEquals(Salesforce_Integration.get_Load_Time_in_Seconds(Global_Var.Load_Time[0]), record.getDouble("Login_Page__c"), 0);
	}

	@Test
	public void Salesforce_refuses_a_wrong_password() throws Exception{
		// Only the password is made wrong, so the server answers 400 invalid_grant.
		// get_Wambo_Credentials catches the exception, records its stack trace and leaves
		// strWambo_BaseURL null.
		Global_Var.config.load(new FileInputStream("properties/config.properties"));
		Global_Var.config.setProperty("sf_password", "wrong");
		Global_Var.strWambo_BaseURL = null;
		Salesforce_Integration.get_Wambo_Credentials();
		assertNull(Global_Var.strWambo_BaseURL);
		assertTrue(Global_Var.exception_Stacktrace.contains("invalid_grant"));
	}

	@Test
	public void no_answer_to_the_ping_means_no_internet() throws Exception{
		// Names under .invalid never resolve, so the ping fails. The flag is set back to true
		// afterwards for the other tests.
		Execute.ping_Google_DNS("no-such-host.invalid");
		assertFalse(Global_Var.Internet_Connected_Flag);
		Global_Var.Internet_Connected_Flag = true;
	}

	@Test
	public void load_time_is_split_into_seconds(){
		assertEquals("01", Execute.get_Time_in_Mins("00:01:02.345"));
		assertEquals("02", Execute.get_Time_in_Seconds("00:01:02.345"));
		assertEquals("345", Execute.get_Time_in_Milli_Seconds("00:01:02.345"));
		// Worked example: 1 minute times 60 plus 2 seconds gives 62, which is joined with "345" to
		// make 62.345.
		assertEquals(62.345, Salesforce_Integration.get_Load_Time_in_Seconds("00:01:02.345"), 0);
	}
}
