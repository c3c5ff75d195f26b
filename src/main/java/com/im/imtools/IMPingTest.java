/*
 * Runs the system ping command against a target and turns its text output into packet, loss and
 * round-trip figures. ping(String,int,int) validates its arguments, builds a CMPingContext and
 * calls ping(CMPingContext). That method launches the process, copies its standard output line by
 * line into context.content, and records the duration and exit status. Only when the returned code
 * is 0 does refresh parse the captured text, in three passes: header, per-reply body and footer.
 * Each pass starts at the line index the previous one returned, and results land in the context's
 * public fields, which show writes to the log.
 */
package com.im.imtools;

import com.im.imcore.IMCore;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class IMPingTest {

	/**
	 * One parsed reply line: size in bytes, sequence, TTL and round-trip time truncated to whole
	 * milliseconds.
	 */
	static public class CMPingItemData {
		public int size = 0;
		public int ttl = 0;
		public int seq = 0;
		public int time = 0;
	};

	static public class CMPingContext {
		public String target = null;
		public int count = 10;
		/**
		 * Milliseconds; invalid accepts only values strictly between 0 and 10000.
		 */
		public int timeout = 3 * 1000;
		public long dur = 0;

		public StringBuilder content = null;
		public int rcode = -1;
		/**
		 * Code returned by ping(CMPingContext): 0 when ping exited with status 0, 200 on a nonzero
		 * exit, and 1000 to 1002 when running the command threw; 1, 100 and 101 are returned
		 * before the command runs.
		 */
		public int ecode;
		public String emsg = null;

		public String cname;
		public String ip;
		public int packets;
		public int received;
		public double loss;
		public int delay_min;
		public int delay_avg;
		public int delay_max;
		public int delay_mdev;
		public List<CMPingItemData> items = new ArrayList<CMPingItemData>();

		public boolean invalid() {
			if (!(target != null && !target.isEmpty())) {
				return true;
			}
			if (count <= 0) {
				return true;
			}
			if (!(timeout > 0 && timeout < 10 * 1000)) {
				return true;
			}

			return false;
		}

		public void show() {
			StringBuilder sb = new StringBuilder();

			sb.append("CMPING TARGET(" + this.target + ")");
			sb.append(" CNAME(" + this.cname + ")");
			sb.append(" IP(" + this.ip + ")");
			sb.append(" PACKETS(" + this.packets + ")");
			sb.append(" RECEIVED(" + this.received + ")");
			sb.append(" LOSS(" + this.loss + ")");
			sb.append(" DELAY(" + this.delay_min + "," + this.delay_avg + "," + this.delay_max + "," + this.delay_mdev + ")");
			sb.append(" USED(" + this.dur + ")");
			IMCore.writeLogContent(true, sb.toString());
		}

		/**
		 * Returns 0 when all three passes succeed, otherwise a negative code for the failing
		 * stage: -1 no target, -2 no content, -20 header, -30 body, -40 footer. A pass result of 0
		 * or below stops the chain.
		 */
		public int refresh(String content) {
			String lines[] = null;
			int sol = 0;
			int eol = 0;

			if (!(target != null && !this.target.isEmpty())) {
				return -1;
			}
			if (!(content != null && !content.isEmpty())) {
				return -2;
			}

			lines = content.split("\n");
			if (!(lines.length > 0)) {
				return -10;
			}

			sol = 0;
			eol = parseHeaderContent(lines);
			if (eol <= 0) {
				return -20;
			}

			sol = eol;
			eol = parseBodyContent(lines, sol);
			if (eol <= 0) {
				return -30;
			}

			sol = eol;
			eol = parseFooterContent(lines, sol);
			if (eol <= 0) {
				return -40;
			}

			return 0;
		}

		public int parseHeaderContent(String lines[]) {
			String line = null;
			String fields[] = null;

			if (!(lines != null && lines.length > 0)) {
				return -1;
			}

			for (int i = 0; i < lines.length; ++i) {
				line = lines[i];
				if (line.isEmpty()) {
					continue;
				}

				// The first non-empty line containing PING is the header, such as "PING host
				// (a.b.c.d) 56(84) bytes of data.", which gives cname "host" and the address with
				// its parentheses stripped.
				if (line.contains("PING")) {
					fields = line.split(" ");
					if (!(fields.length >= 3)) {
						return -2;
					}

					this.cname = fields[1];
					try {
						this.ip = fields[2].substring(1, fields[2].length() - 1);
					} 
					catch (Exception exp) {
						exp.printStackTrace();
						return -10;
					} 
					catch (Throwable t) {
						t.printStackTrace();
						return -11;
					}

					// The body pass starts at the line after the header; returning 0 means no
					// header was found.
					return i + 1;
				}
			}

			return 0;
		}

		public int parseBodyContent(String lines[], int sol) {
			CMPingItemData item = null;
			String line = null;
			String fields[] = null;
			int i = sol;

			if (!(lines != null && lines.length > 0)) {
				return -1;
			}
			if (!(sol < lines.length)) {
				return -2;
			}

			// skip leading empty lines
			for (; i < lines.length; ++i) {
				if (!lines[i].isEmpty()) {
					break;
				}
			}

			// Stops at the first blank line or the "---" statistics separator. Lines not shaped
			// like "64 bytes from h: icmp_seq=1 ttl=57 time=12.7 ms" are skipped; that one yields
			// size 64, seq 1, ttl 57 and time 12.
			for (; i < lines.length; ++i) {
				line = lines[i];
				if (line.isEmpty() || line.contains("---")) {
					break;
				}
				fields = line.split(" ");
				if (!(fields.length >= 7)) {
					continue;
				}
				if (!fields[1].equalsIgnoreCase("bytes")) {
					continue;
				}
				if (!fields[2].equalsIgnoreCase("from")) {
					continue;
				}

				// A reply whose numbers fail to parse is dropped, and the pass moves on to the
				// next line.
				item = null;
				try {
					item = new CMPingItemData();

					item.size = Integer.parseInt(fields[0]);
					item.seq = Integer.parseInt(fields[4].split("=")[1]);
					item.ttl = Integer.parseInt(fields[5].split("=")[1]);
					item.time = (int) Double.parseDouble(fields[6].split("=")[1]);
				} catch (Exception e) {
					e.printStackTrace();
					item = null;
				} catch (Throwable t) {
					t.printStackTrace();
					item = null;
				}
				if (item != null) {
					this.items.add(item);
				}
			}

			// Returns the index of the blank or separator line, which the footer pass then steps
			// past.
			return i;
		}

		public int parseFooterContent(String lines[], int sol) {
			String line = null;
			String fields[] = null;
			int i = sol;

			if (!(lines != null && lines.length > 0)) {
				return -1;
			}
			if (!(sol < lines.length)) {
				return -2;
			}

			// skip leading empty lines
			for (; i < lines.length; ++i) {
				if (!lines[i].isEmpty()) {
					break;
				}
			}

			for (; i < lines.length; ++i) {
				line = lines[i];
				if (line.isEmpty()) {
					continue;
				}

				fields = line.split(" ");
				if (fields[0].contentEquals("---")) {
					continue;
				}

				// Matches "10 packets transmitted, 9 received, 10% packet loss": fields[0] is
				// packets, fields[3] is received, and fields[5] "10%" minus its last character
				// gives loss 10.0.
				if (fields[1].equalsIgnoreCase("packets") && (fields[2].equalsIgnoreCase("transmitted,") || fields[2].equalsIgnoreCase("transmitted"))) {
					try {
						this.packets = Integer.parseInt(fields[0]);
						this.received = Integer.parseInt(fields[3]);
						this.loss = Double.parseDouble(fields[5].substring(0, fields[5].length() - 1));
					} 
					catch (Exception exp) {
						exp.printStackTrace();
						return -10;
					} 
					catch (Throwable t) {
						t.printStackTrace();
						return -11;
					}
				} 
				else if (fields[0].equalsIgnoreCase("rtt")) {
					String keys[] = fields[1].split("/");
					String vals[] = fields[3].split("/");
					if (!(keys.length == vals.length)) {
						continue;
					}

					for (int k = 0; k < keys.length; ++k) {
						int val = 0;
						try {
							val = (int) Double.parseDouble(vals[k]);
						} 
						catch (Exception exp) {
							exp.printStackTrace();
							return -20;
						} 
						catch (Throwable t) {
							t.printStackTrace();
							return -21;
						}
						if ("min".equalsIgnoreCase(keys[k])) {
							this.delay_min = val;
						} else if ("avg".equalsIgnoreCase(keys[k])) {
							this.delay_avg = val;
						} else if ("max".equalsIgnoreCase(keys[k])) {
							this.delay_max = val;
						} else if ("mdev".equalsIgnoreCase(keys[k]) || "stddev".equalsIgnoreCase(keys[k])) {
							this.delay_mdev = val;
						}
					}
				}
			}

			// After consuming the remaining lines this is lines.length, which refresh only checks
			// for being positive.
			return i;
		}
	};

	public static String getPingToolPath() {
		File file = null;

		// Prefers the /system/bin binary when that file exists, otherwise relies on the command
		// search path.
		file = new File("/system/bin/ping");
		if (file.isFile() && file.exists()) {
			return "/system/bin/ping";
		}

		return "ping";
	}

	public static int ping(CMPingContext context) {
		InputStream is = null;
		InputStreamReader isr = null;
		BufferedReader br = null;
		String line = null;

		if (!(context != null && !context.invalid())) {
			return 1;
		}

		do {
			Process process = null;
			String cmd = null;
			long tick = 0;

			// -w takes whole seconds, so the millisecond timeout is rounded up: 3000 gives 3 and
			// 3001 gives 4.
			cmd = getPingToolPath() + " -c " + context.count + " -w " + (context.timeout + 999) / 1000 + " " + context.target;
			try {
				tick = System.currentTimeMillis();

				process = Runtime.getRuntime().exec(cmd);
				if (!(process != null)) {
					return 100;
				}

				is = process.getInputStream();
				if (!(is != null)) {
					process.destroy();
					return 101;
				}

				isr = new InputStreamReader(is);
				br = new BufferedReader(isr);
				context.content = new StringBuilder();
				// Reads until ping closes its output, so this blocks for the whole run and dur
				// spans launch to end of output.
				do {
					line = br.readLine();
					if (!(line != null)) {
						break;
					}

					context.content.append(line);
					context.content.append("\n");
				} while (true);

				try {
					is.close();
				} catch (IOException exp) {
					exp.printStackTrace();
				} catch (Exception exp) {
					exp.printStackTrace();
				} catch (Throwable t) {
					t.printStackTrace();
				}
				context.dur = System.currentTimeMillis() - tick;

				// After the output is drained, waitFor yields the exit status; any nonzero status
				// records ecode 200.
				if (process.waitFor() == 0) {
					context.rcode = 0;
				} else {
					context.rcode = 1;
					context.ecode = 200;
				}
				process.destroy();
			} 
			catch (IOException exp) {
				exp.printStackTrace();
				context.emsg = exp.toString();
				context.ecode = 1000;
			} 
			catch (Exception exp) {
				exp.printStackTrace();
				context.emsg = exp.toString();
				context.ecode = 1001;
			} 
			catch (Throwable t) {
				t.printStackTrace();
				context.emsg = t.toString();
				context.ecode = 1002;
			}
		} while (false);

		return context.ecode;
	}

	public static CMPingContext ping(String host, int count, int timeout) {
		CMPingContext context = null;

		if (!(host != null && !host.isEmpty())) {
			return null;
		}
		// count is capped at 1000 here and timeout is only checked for being positive; the 10000
		// ms upper bound is enforced by invalid, which makes ping return 1.
		if (!(count > 0 && count <= 1000)) {
			return null;
		}
		if (!(timeout > 0)) {
			return null;
		}

		context = new CMPingContext();
		context.target = host;
		context.count = count;
		context.timeout = timeout;

		// A nonzero ecode skips parsing, but the context is still returned so callers can read
		// ecode and emsg from it.
		do {
			context.ecode = ping(context);
			if (!(context.ecode == 0)) {
				break;
			}

			context.refresh(context.content.toString());
		} while (false);

		return context;
	}
	
}
