/*
 * Runs Log2OrderStriveMR end to end on the local filesystem. Each test writes access and order
 * part files under a fixed root, calls main with DATE and checks what the job leaves behind. The
 * first test checks the sorted output lines and the counter file m.log. The second test checks
 * that an unreadable input makes main throw IOException with no m.log. Every folder written is
 * recorded so the @After method deletes it, along with any parents left empty.
 */
package com.didi.log2orderstrive.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.junit.After;

public class Log2OrderStriveMRTest {
	/**
	 * Absolute root shared by the input folders, the output folder and m.log.
	 */
	private static final String DATA = "/user/datauser/data/";
	private static final String DATE = "2000/01/01";
	/**
	 * Orders are also read from this day's folder, so order 102, placed the day before, still
	 * joins a strive call on DATE.
	 */
	private static final String DAY_BEFORE = "1999/12/31";
	/**
	 * Folders to delete after each test; they are added even before a failure, so cleanup still
	 * runs.
	 */
	private final List<Path> written = new ArrayList<Path>();

	/** access line of 15 fields: time 2nd, api 4th, args 5th */
	private static String access(String time, String api, String args) {
		// Splitting on "||" gives x, time, x, api, args and ten more x, which is 15 fields.
		return "x||" + time + "||x||" + api + "||" + args + "||x||x||x||x||x||x||x||x||x||x";
	}

	/** order line of 38 fields: oid 1st, type 6th, channel 32nd, area 33rd */
	private static String order(String oid, String type, String channel, String area) {
		String[] f = new String[38];
		Arrays.fill(f, "x");
		f[0] = oid;
		f[5] = type;
		f[31] = channel;
		f[32] = area;
		return String.join("||", f);
	}

	private void write(String folder, String... lines) throws IOException {
		Path dir = Paths.get(DATA + folder);
		Files.createDirectories(dir);
		written.add(dir);
		// Each folder gets one file, part-0; with no lines it is written empty.
		Files.write(dir.resolve("part-0"), Arrays.asList(lines), StandardCharsets.UTF_8);
	}

	/** the day's m.log, deleted; it and the day's output are removed after the test */
	private Path freshMlog() throws IOException {
		Path mlog = Paths.get(DATA + "bi/monitor/orderstrive/" + DATE + "/m.log");
		// Deleted first so the counters read, or their absence, come only from this run.
		Files.deleteIfExists(mlog);
		written.add(mlog.getParent());
		written.add(Paths.get(DATA + "bi/orderstrive/" + DATE));
		return mlog;
	}

	@After
	public void removeWritten() throws IOException {
		for (Path dir : written) {
			// Files.walk throws on a missing path, so a folder never created yields an empty
			// stream.
			try (Stream<Path> s = Files.exists(dir) ? Files.walk(dir) : Stream.<Path>empty()) {
				// Reverse order deletes files before the folders holding them.
				for (Path p : (Iterable<Path>) s.sorted(Comparator.reverseOrder())::iterator) {
					Files.delete(p);
				}
			}
			// File.delete fails on a non-empty folder, so the climb stops at the first parent
			// still in use.
			for (Path p = dir.getParent(); p.toFile().delete(); p = p.getParent()) {
			}
		}
	}

	@org.junit.Test
	public void joinsStriveCallsWithOrdersAndWritesCounters() throws Exception {
		// Valid calls are 101 via the old api, 9002 with its args swapped, and 102 and 103. The
		// 4-field line is invalid, the call with no driverid is excluded, and getOrderDetail is
		// not a strive call.
		write("ods/access/" + DATE,
				access("01/Jan/2000:08:00:01", "/driver/d_striveorder", "orderid=101&driverid=9001"),
				access("01/Jan/2000:08:00:02", "/api/StriveOrder", "driverid=9002&orderid=101"),
				access("01/Jan/2000:08:00:03", "/api/StriveOrder", "orderid=102&driverid=9003"),
				access("01/Jan/2000:08:00:04", "/api/StriveOrder", "orderid=103&driverid=9004"),
				"x||01/Jan/2000:08:00:05||x||/api/StriveOrder",
				access("01/Jan/2000:08:00:06", "/api/StriveOrder", "orderid=101"),
				access("01/Jan/2000:08:00:07", "/api/getOrderDetail", "orderid=101&driverid=9005"));
		// The 3-field line is the invalid order, so order=2 counts 101 and 102.
		write("ods/order/" + DATE, order("101", "1", "1001", "4"), "101||1||1001");
		write("ods/order/" + DAY_BEFORE, order("102", "0", "1002", "1"));
		Path mlog = freshMlog();

		Log2OrderStriveMR.main(new String[] { DATE });

		List<String> out = new ArrayList<String>();
		// Lines from all part files are gathered and sorted, since their order across files is not
		// fixed.
		try (DirectoryStream<Path> parts = Files.newDirectoryStream(Paths.get(DATA + "bi/orderstrive/" + DATE), "part-r-*")) {
			for (Path p : parts) {
				out.addAll(Files.readAllLines(p, StandardCharsets.UTF_8));
			}
		}
		Collections.sort(out);
		// Order 103 has no order line, so its channel and type are empty and its area is 0.
		assertEquals(Arrays.asList(
				"0||01/Jan/2000:08:00:01||1001||4||101||9001||1",
				"0||01/Jan/2000:08:00:02||1001||4||101||9002||1",
				"0||01/Jan/2000:08:00:03||1002||1||102||9003||0",
				"0||01/Jan/2000:08:00:04||||0||103||9004||"), out);

		List<String> counters = Files.readAllLines(mlog, StandardCharsets.UTF_8);
		Collections.sort(counters);
		assertEquals(Arrays.asList("access length invalid=1", "excludeoidANDdid=1", "newinterface=4", "oldinterface=1",
				"order length invalid=1", "order=2", "totalaccsessinput=7", "totalorderstrive=4"), counters);
	}

	@org.junit.Test
	public void failedJobThrowsAndWritesNoCounters() throws Exception {
		write("ods/access/" + DATE);
		// A .gz-named file holding plain bytes, which cannot be read as gzip.
		Files.write(Paths.get(DATA + "ods/access/" + DATE + "/part-1.gz"), "not gzip".getBytes(StandardCharsets.UTF_8));
		write("ods/order/" + DATE);
		write("ods/order/" + DAY_BEFORE);
		Path mlog = freshMlog();

		try {
			Log2OrderStriveMR.main(new String[] { DATE });
			// Reached only if main returns normally.
			fail("a failed job passed as done");
		} catch (IOException e) {
			// Counters are expected only after a successful job.
			assertFalse(Files.exists(mlog));
		}
	}
}
