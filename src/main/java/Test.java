/**
 * Converts an access-log timestamp such as 23/Dec/2013:17:01:50 into a yyyy-MM-dd date string, and
 * main prints one sample conversion.
 */
public class Test {

	public static void main(String [] args) throws Exception{
		
		System.out.println(Test.getTimeForStrDB("23/Dec/2013:17:01:50"));
		
		
		
	}
	
	public static String getTimeForStrDB(String data) throws Exception{
		 
		/*data format is 23/Dec/2013:17:01:50*/
		String year = data.substring(7, 11);
		// Fixed offsets assume a two-digit day and a three-letter month, so "23/Dec/2013:17:01:50"
		// gives year "2013", month "Dec" and date "23".
		String month = data.substring(3, 6);
		String date = data.substring(0, 2);
		
		
		if(month.equals("Jan"))
		{
			data = year + "-" + "01" + "-" + date;
		}
		if(month.equals("Feb"))
		{
			data = year + "-" + "02" + "-" + date;
		}
		if(month.equals("Mar"))
		{
			data = year + "-" + "03" + "-" + date;
		}
		if(month.equals("Apr"))
		{
			data = year + "-" + "04" + "-" + date;
		}
		if(month.equals("May"))
		{
			data = year + "-" + "05" + "-" + date;
		}
		if(month.equals("Jun"))
		{
			data = year + "-" + "06" + "-" + date;
		}
		if(month.equals("Jul"))
		{
			data = year + "-" + "07" + "-" + date;
		}
		if(month.equals("Aug"))
		{
			data = year + "-" + "08" + "-" + date;
		}
		if(month.equals("Sep"))
		{
			data = year + "-" + "09" + "-" + date;
		}
		if(month.equals("Oct"))
		{
			data = year + "-" + "10" + "-" + date;
		}
		if(month.equals("Nov"))
		{
			data = year + "-" + "11" + "-" + date;
		}
		if(month.equals("Dec"))
		{
			data = year + "-" + "12" + "-" + date;
		}
		// The sample becomes "2013-12-23", and the time part is dropped; a month text that matches
		// none of the twelve case-sensitive names leaves the input returned unchanged.
		return data;
		
	}
}
