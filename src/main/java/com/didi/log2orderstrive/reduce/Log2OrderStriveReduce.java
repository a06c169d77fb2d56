/*
 * For each order id, buffers its access values and takes type, channel and area from its order
 * value. It then writes one line per access value:
 * "0||time||channel||area||orderId||driverId||type". When no order value arrives, type and channel
 * stay empty and area stays "0".
 */
package com.didi.log2orderstrive.reduce;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;

public class Log2OrderStriveReduce extends Reducer<Text, Text, Text, NullWritable>{
	private Text k = new Text();
	private Text v = new Text();
	private static final String SEPARATOR = "||";
	@Override
	public void reduce(Text key, Iterable<Text> values, Context context) throws IOException, InterruptedException {
		boolean accessFlag = false;
		boolean orderFlag = false;
		String type = "";
		String channel = "";
		// Defaults used when the key has no order value.
		String area = "0";
		// Values can be iterated only once and the order value may come after access values, so
		// access values are held until the whole group is read.
		List<String> list = new ArrayList<String>();
		for(Text val : values){
			String v = val.toString();
			//access-flag||timestamp||did
			String[] vs = v.split("\\|\\|",3);
			if(vs[0].equals("access-flag")){
				accessFlag = true;
				list.add(val.toString());
			}else{
				// If several order values share a key, the last one seen wins; value order within
				// a group is not sorted.
				orderFlag = true;
				type = vs[0];
				channel = vs[1];
				area = vs[2];
			}
		}
		
		// Both branches write the same line for every buffered access value.
		if(orderFlag && accessFlag){
			for(String s : list){
				String[] strs = s.split("\\|\\|",3);
				String time = strs[1];
				String did = strs[2];//获取did
				String statId = "0"; //statId固定为0
				// Key "7" with "access-flag||t||3" and order "1||c||a" yields
				// "0||t||c||a||7||3||1".
				k.set(statId + SEPARATOR + time + SEPARATOR + channel + SEPARATOR + area + SEPARATOR + key.toString() + SEPARATOR + did + SEPARATOR + type);
				context.write(k, NullWritable.get());
				context.getCounter("records", "totalorderstrive").increment(1L);
			}
		}else{
			for(String s : list){
				String[] strs = s.split("\\|\\|",3);
				String time = strs[1];
				String did = strs[2];//获取did
				String statId = "0"; //statId固定为0
				k.set(statId + SEPARATOR + time + SEPARATOR + channel + SEPARATOR + area + SEPARATOR + key.toString() + SEPARATOR + did + SEPARATOR + type);
				context.write(k, NullWritable.get());
				context.getCounter("records", "totalorderstrive").increment(1L);
			}
		}
	}
}
