/*
 * Supplies fixed release metadata, held in static fields and read through instance getters, and
 * offers a command-line entry that shows it through JReleaseInfoViewer, in text form or as the
 * default info view.
 */
package telvorix;

import com.spirit.releaseinfo.ReleaseInfo;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo {
	/**
	 * The getter hands out this one shared Date object, so a caller that mutates it changes the
	 * value every later caller sees.
	 */
	private static Date buildDate = new Date(1603192428538L);
	public Date getBuildDate() { return buildDate; }
	private static String project = "TMedHL7Module";
	public String getProject() { return project; }
	private static String buildTimeStamp = "20201020-1313";
	public String getBuildTimeStamp() { return buildTimeStamp; }
	private static String copyright = "Example Medical Systems Inc.";
	public String getCopyright() { return copyright; }
	private static String mail = "office@medical-systems.example";
	public String getMail() { return mail; }
	private static String version = "TS-3.2.0";
	public String getVersion() { return version; }
	private static String buildRevision = "0";
	public String getBuildRevision() { return buildRevision; }
	private static String company = "Example Medical Systems Inc.";
	public String getCompany() { return company; }
	private static String buildHost = "jenkins 10.10.8.68";
	public String getBuildHost() { return buildHost; }
	private static String buildNumber = "1141";
	public String getBuildNumber() { return buildNumber; }
	private static String home = "http://www.medical-systems.example";
	public String getHome() { return home; }
	public static void main(String[] args) throws Exception {
		// The length check keeps an empty argument array from throwing; only an exact first
		// argument "-t" selects text output, anything else shows the info view.
		if(args.length != 0 && args[0].equals("-t")) {
			JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showText();
		} else {
			// The viewer receives the class itself, not an instance.
			JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showInfo();
		}
	}
}
