/*
 * Runs one MapReduce job that joins access-log lines with order lines by order id for a single
 * processing day, then records the job's counters in a monitor file. The day, in yyyy/MM/dd form,
 * comes from the single argument, else from the configured custom key, else from yesterday. It is
 * appended to configured base paths: the main input for that day, plus the second input for that
 * day and for the day before. The output directory for the day is deleted before the job starts.
 * Only after the job succeeds is each counter in group "records" appended to m.log as a name=value
 * line.
 */
package com.didi.log2orderstrive.job;

import com.didi.log2orderstrive.mapper.Log2OrderStriveMapper;
import com.didi.log2orderstrive.reduce.Log2OrderStriveReduce;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.CounterGroup;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;

/**
 * @ClassName: Log2OrderStriveMR
 * @Description: 生成StriveOrder数据
 *
 */
public class Log2OrderStriveMR {
	/**
	 * 主函数
	 * @param args  可选，唯一参数为处理日期（yyyy/MM/dd）
	 */
	public static void main(String[] args) throws IOException, ParseException, InterruptedException, ClassNotFoundException {
		//获取配置信息
		Configuration conf = new Configuration();
		// Every path prefix and the custom day below are read from this resource.
		conf.addResource("configuration.xml");
		
		String customTime = "";
		// Only exactly one argument overrides the day; no arguments or several arguments fall back
		// to configuration.
		if(args != null && args.length == 1){
			customTime = args[0];
		}else{
			customTime = conf.get("Log2OrdbroadcastMR.custom");
			if(customTime == null || customTime.equals("")){
				// With no argument and no configured day, the previous calendar day in the local
				// time zone is used.
				DateFormat  df = new SimpleDateFormat("yyyy/MM/dd");  
				Calendar cal = Calendar.getInstance();  
				cal.add(Calendar.DATE, -1);  
				customTime=df.format(cal.getTime()); 
			}
		}
		// Stored in the job configuration so tasks can read the chosen day.
		conf.set("customTime", customTime);
		
		Job job = new Job(conf,"ODS-Log2orderstriveMR");
		job.setJarByClass(Log2OrderStriveMR.class);
					
		// Map values are Text; the final value is NullWritable, so TextOutputFormat writes only
		// the key text on each line.
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(NullWritable.class);
		
	    job.setMapperClass(Log2OrderStriveMapper.class);
	    job.setReducerClass(Log2OrderStriveReduce.class);
	    
	    job.setInputFormatClass(TextInputFormat.class);
	    job.setOutputFormatClass(TextOutputFormat.class);
	    
	    // Prefix and day are joined directly, so configured prefixes must end with a path
	    // separator.
	    String input = conf.get("Log2OrdbroadcastMR.input")+customTime;
	    String input1 = conf.get("Log2OrdbroadcastMR.input1")+customTime;
	    
	    DateFormat  df = new SimpleDateFormat("yyyy/MM/dd");  
		Calendar cal = Calendar.getInstance();
		// Throws ParseException if the day is not in yyyy/MM/dd form, including a malformed
		// argument.
		cal.setTime(df.parse(customTime));
		cal.add(Calendar.DATE, -1);  
		String customTime1=df.format(cal.getTime()); 
	    // The second input is read for both the processing day and the day before it.
	    String input2 = conf.get("Log2OrdbroadcastMR.input1")+customTime1;
	    
	    String output = conf.get("Log2OrdbroadcastMR.output")+customTime;
	    FileInputFormat.addInputPath(job, new Path(input));
	    FileInputFormat.addInputPath(job, new Path(input1));
	    FileInputFormat.addInputPath(job, new Path(input2));
	    
	    FileSystem fs = FileSystem.get(conf);
		// Removes the previous output, because FileOutputFormat rejects an output directory that
		// already exists.
		fs.delete(new Path(output));
	    
	    FileOutputFormat.setOutputPath(job, new Path(output));
	    
	    // Ten reducers give ten part files; each order id lands in exactly one of them.
	    job.setNumReduceTasks(10);
	    
	    // Blocks with progress output; a failed job throws here, so m.log is written only after
	    // success.
	    if(!job.waitForCompletion(true)){
	    	throw new IOException("ODS-Log2orderstriveMR failed");
	    }
	    
	    //生成m.log
	    Path out = new Path("/user/datauser/data/bi/monitor/orderstrive/" + customTime + "/m.log");
	    // createNewFile returns false instead of failing when m.log exists, so a rerun for the
	    // same day appends a second set of lines.
	    fs.createNewFile(out);
	    FSDataOutputStream fos = fs.append(out);
	    // Counters in this group come from the mapper and reducer, for example a line "order=42".
	    CounterGroup cg = job.getCounters().getGroup("records");
		for(Iterator<Counter> it1 = cg.iterator(); it1.hasNext();){
			Counter count = it1.next();
			fos.writeBytes(count.getName() + "=" + count.getValue() + "\n");
		}
    	fos.flush();
		fos.close();
		
	}

}
