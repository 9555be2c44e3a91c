/*
 * Converts between java.util.Date values and HL7 timestamp strings by handing parsing and
 * formatting to CommonTS, and logs each input and result at debug level. main is a demo and must
 * call _setupLog4j first, or those debug lines stay hidden.
 */
package com.melvitro.hl7.mapping;

import com.spirit.hl7.datetime.CommonTS;
import com.spirit.hl7.datetime.DataTypeException;

import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.Priority;

public class DateConverter
{
    private static final Logger logger = Logger.getLogger(DateConverter.class.getName());
    
    public static void main(String[] args) throws DataTypeException
    {
        _setupLog4j();
        String clDtoDate = "20110101000000";
        logger.info("main: clDtoDate= " +clDtoDate);
        
        // The same sample string goes to both the parser and the CommonTS constructor; the results
        // are discarded and only logged.
        hl7Date2Date(clDtoDate);
        clDtoDate2hl7Date(clDtoDate, true);
        clDtoDate2hl7Date(clDtoDate, false);
    }
    
    public static String date2hl7Date(Date date) throws DataTypeException
    {
        String hl7Date = null;
        if (date != null) 
        {
            GregorianCalendar gc = new GregorianCalendar();
            gc.setTime(date);
            hl7Date = CommonTS.toHl7TSFormat(gc);
        }
        logger.debug("date2hl7Date: " +date+" --> " +hl7Date);
        return hl7Date;
    }
    
    public static Date hl7Date2Date(String hl7Date) throws DataTypeException
    {
        Date date = null;
        // Null and empty input both return null without reaching CommonTS.
        if (hl7Date != null && hl7Date.length()>0)
        {
            	date = CommonTS.fromHl7TSFormat(hl7Date);
            
        }
        logger.debug("hl7Date2Date: " +hl7Date+" --> " +date);
        return date;
    }
    
    public static String clDtoDate2hl7Date(String clDtoDate, boolean addOffset) throws DataTypeException
    {
    	// There is no null guard here: the input and the addOffset flag go straight to CommonTS.
    	String hl7Date = new CommonTS(clDtoDate, addOffset).getValue();
    	
        logger.debug("clDtoDate2hl7Date: " +clDtoDate+" --> " +hl7Date);
        return hl7Date;
    }
    
    public static void _setupLog4j()
    {
        PatternLayout layout = new PatternLayout("%-5p [%c{1}] %m%n");
        ConsoleAppender cAp = new ConsoleAppender(layout);
        
        Logger cat_com_spirit = Logger.getLogger("com.melvitro.hl7.mapping");
        cat_com_spirit.setPriority(Priority.DEBUG);
        
        // The lowest priority value lets the appender pass everything, so the DEBUG level on the
        // package logger decides the output; each call adds another root appender.
        cAp.setThreshold(Priority.toPriority(Integer.MIN_VALUE));
        BasicConfigurator.configure(cAp);
        
    }
}
