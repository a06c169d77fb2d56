/*
 * Checks that getTimeForStrDB turns an access-log timestamp into a yyyy-MM-dd date, dropping the
 * clock time.
 */
import static org.junit.Assert.assertEquals;

public class GetTimeForStrDBTest {

	@org.junit.Test
	public void turnsAccessTimeIntoDate() throws Exception {
		assertEquals("2013-12-23", Test.getTimeForStrDB("23/Dec/2013:17:01:50"));
		assertEquals("2014-01-05", Test.getTimeForStrDB("05/Jan/2014:00:00:01"));
	}
}
