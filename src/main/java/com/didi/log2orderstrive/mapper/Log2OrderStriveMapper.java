/*
 * Tags each input line by its source file and keys it by order id, so the reducer sees a day's
 * access and order records for one order together. Lines from paths containing "access" are parsed
 * as 15 fields split on "||". Those whose API mentions the strive-order interface emit
 * "access-flag||time||driverId". Every other line is parsed as 38 fields and emits
 * "type||channel||area". Counters in group "records" count totals and rejected lines.
 */
package com.didi.log2orderstrive.mapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;

public class Log2OrderStriveMapper extends Mapper<LongWritable, Text, Text, Text>{
	/**
	 * Output key and value objects are reused for every record and set just before each write.
	 */
	private Text k = new Text();
	private Text v = new Text();
	private static final String SEPARATOR = "||";
	
	/**
	 * access表接口（共15列）
	 * 
	 * 2  timestamp 
	 * 4  api
	 * 5  args
	 * 
	 * order表接口（共38列）
	 * 1  oid
	 * 6  type
	 * 32 channel
	 * 33 area
	 */
	@Override
	public void map(LongWritable key, Text value, Context context) throws IOException, InterruptedException {
		
		String line = value.toString();
		//得到文件路径
		FileSplit fileSplit = (FileSplit) context.getInputSplit();
	    // The record kind is decided by a case-insensitive "access" match on the whole file path,
	    // directories included.
	    String path = fileSplit.getPath().toString();
	    
	    //access-flag||time||driverId
	    if(path.toLowerCase().contains("access")){
	    	context.getCounter("records", "totalaccsessinput").increment(1L);
	    	// With limit 15 the last field keeps any further "||", so the array never exceeds 15
	    	// and only short lines are rejected.
	    	String[] fields = line.split("\\|\\|",15);
	    	if(fields.length != 15){
	    		System.out.println(line);
				context.getCounter("records", "access length invalid").increment(1L);
				return;
			}
	    	String api = fields[3];
	    	// Lines with other APIs are dropped without a counter; an API containing both markers
	    	// counts as old.
	    	if (api == null || !(api.contains("d_striveorder")||api.contains("StriveOrder"))){
	    		return; 
	    	}else {
	    		if(api.contains("d_striveorder")){
	    			context.getCounter("records", "oldinterface").increment(1L);
	    		}else if(api.contains("StriveOrder")){
	    			context.getCounter("records", "newinterface").increment(1L);
	    		}
	    		String param = fields[4];
	    		if(param == null){
	    			return;
	    		}
	    		// Parses a query string: "orderid=7&driverid=3&x" gives {orderid=7, driverid=3},
	    		// with pieces lacking "=" skipped.
	    		String[] params = param.split("&");
	    		if(params == null || params.length < 1){
	    			return;
	    		}
	    		Map<String, String> map = new HashMap<String, String>();
	    		for(String s : params){
	    			if(s == null || !s.contains("=")){
	    				continue;
	    			}
	    			// Splitting on the first "=" keeps "a=b=c" as key a, value "b=c"; a repeated
	    			// key keeps its last value.
	    			String[] ss = s.split("=",2);
	    			map.put(ss[0], ss[1]);
	    		}
	    		// Keys are matched case-sensitively.
	    		String orderId = map.get("orderid");
	    		String driverId = map.get("driverid");
	    		String time = fields[1];
	    		if(orderId == null || orderId.equals("") || driverId == null || driverId.equals("")){
	    			System.out.println(line);
	    			context.getCounter("records", "excludeoidANDdid").increment(1L);
	    			return;
	    		}
	    		k.set(orderId);
	    		// The literal "access-flag" is what the reducer checks to tell access values from
	    		// order values.
	    		v.set("access-flag" + SEPARATOR + time + SEPARATOR + driverId);
	    		context.write(k, v);
	    		return;
	    	}
	    }else{
	    	// Same limit rule as access lines: only lines with fewer than 38 fields are rejected.
	    	String[] fields = line.split("\\|\\|",38);
	    	if(fields.length != 38){
	    		System.out.println(line);
				context.getCounter("records", "order length invalid").increment(1L);
				return;
			}
	    	String oid = fields[0];
	    	String type = fields[5];
	    	String channel = fields[31];
	    	String area = fields[32];
    		// Order lines are emitted without filtering, including an empty order id.
    		k.set(oid);
    		v.set(type + SEPARATOR + channel + SEPARATOR + area);
    		context.getCounter("records", "order").increment(1L);
    		context.write(k, v);
    		return;
	    }
	   
	}
}
