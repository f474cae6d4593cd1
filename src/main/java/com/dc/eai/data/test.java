/*
 * Exercises path-based get and set on Field, Array and CompositeData, printing each result to
 * standard output without asserting any value. JUnit runs only testinit, which calls testArray, so
 * testField and testCD run only when called directly. createtestcd supplies a CompositeData parsed
 * from an XML message on disk, and both testArray and testCD use it.
 */
package com.dc.eai.data;

import com.dc.eai.conv.InputPacket;
import com.dc.eai.conv.packconv.StandardPackageConverter;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import org.junit.Test;

public class test {

	@Test
	public void testinit() throws Exception {
		// This single JUnit entry point delegates to testArray, so any exception thrown there
		// fails the test.
		testArray();
	}

	public void testField() throws Exception {
		// Builds a string-typed field; the toString printed before any set shows its initial
		// state.
		FieldAttr fattr=new FieldAttr(FieldType.FIELD_STRING, 5, 99);
		Field field=new Field(fattr);
		System.out.println(field.toString());
		// Index 0 and the name text() are both used as set keys, and the field is printed after
		// each set.
		field.set(0, "alpha");
		System.out.println(field.toString());
		field.set("text()", "alpha2");
		System.out.println(field.toString());
		// Index 1 and the name scale are set inside try blocks, so an exception is printed and the
		// remaining calls still run.
		try{
			field.set(1, "alpha3");
			System.out.println(field.toString());
		}catch(Exception e){
			e.printStackTrace();
		}
		try{
			field.set("scale", "alpha4");
			System.out.println(field.toString());
		}catch(Exception e){
			e.printStackTrace();
		}
		// Reads indexes 0 to 3 and then four named keys, so the two printed lines can be compared
		// side by side.
		System.out.println(field.get(0)+";"+field.get(1)+";"+field.get(2)+";"+field.get(3));
		System.out.println(field.get("text()")+";"+field.get("scale")+";"+field.get("length")+";"+field.get("type"));
		try{
			// If reading index 8 throws, the read of text111() in the same try block is not
			// reached.
			System.out.println(field.get(8)+";");
			System.out.println(field.get("text111()")+";");
		}catch(Exception e){
			e.printStackTrace();
		}
		System.out.println(field.toString());
		
	}
	public void testArray() throws Exception{
		Array array=new Array();
		CompositeData cd=createtestcd();
		// Places a parsed CompositeData at a nested path inside an empty array and reads it back
		// from the identical path.
		array.set("data[1]/struct/data[name='123']/struct",cd);
		System.out.println(array.get("data[1]/struct/data[name='123']/struct"));
		Array newarray=new Array();
		// The paths mix the data[1] and data.1 index forms with the data[name='...'] selector, and
		// each set is followed by a get on the same path.
		array.set("data.1/struct/data[name='bbb']/array",newarray);
		System.out.println(array.get("data.1/struct/data[name='bbb']/array"));
		Field field=new Field(new FieldAttr(FieldType.FIELD_DOUBLE,5,77));
		array.set("data.2/struct/data[name='bbb']/array/data.0/field",field);
		System.out.println(array.get("data.2/struct/data[name='bbb']/array/data.0/field"));
		// The trailing field.0 step addresses the value of the double field set above, which is
		// passed here as the string 0.999.
		array.set("data.2/struct/data[name='bbb']/array/data.0/field.0","0.999");
		System.out.println(array.get("data.2/struct/data[name='bbb']/array/data.0/field.0"));
		
		// Prints elements 0 and 1 through toString with the false flag, joined on one line.
		System.out.println(array.toString(0, false)+array.toString(1, false));
	}
	
	public void testCD() throws Exception {
		CompositeData cd = new CompositeData();
		// Reads two arrays from a fresh CompositeData and navigates into the second; the casts
		// expect those paths to yield an Array, a Field and a CompositeData.
		Array arrayAAA = (Array)cd.get("body/data[name='testCD9']/struct/data[@name='testattay']/array");
		Array arrayget = (Array)cd.get("body/data[name='tttarr']/array");
		System.out.println(arrayget);
		Field fieldget=(Field)arrayget.get("data.1/struct/data[1]/field");
		System.out.println(fieldget);
		CompositeData cdget11=(CompositeData)arrayget.get("data.2/struct/data[name='testSubCD']/struct");
		System.out.println(cdget11);
		Field f1=new Field(new FieldAttr(FieldType.FIELD_STRING,10));
		f1.set(0,"aaa");
		Array array=new Array();
		array.set("field.0", f1);
		cd.set("body/data[name='aaa']/struct/data[name='bbb']/array",array);
		System.out.println(cd);
		// After the array holding f1 is placed under aaa/bbb, the value of its first field is
		// overwritten through the full path from body.
		cd.set("body/data[name='aaa']/struct/data[name='bbb']/array/data.0/field.0","456456456");
		System.out.println(cd);
		Field f2=new Field(new FieldAttr(FieldType.FIELD_INT,10));
		f2.set(0,"122");
		cd.set("body/data[name='aaa']/struct/data[name='bbb']/array/data.1/field",f2);
		// data.1 and data[2] address elements of the same array in the two index notations.
		cd.set("body/data[name='aaa']/struct/data[name='bbb']/array/data[2]/field.0","999");
		System.out.println(cd);
		Array array2=new Array();
		cd.set("body/data[name='aaa']/struct/data[name='ccc']/array",array2);
		System.out.println(cd);
		// cdget is the struct under aaa, and the later sets on it use relative paths that start at
		// data.
		CompositeData cdget=(CompositeData)cd.get("body/data[name='aaa']/struct");
		System.out.println(cdget);
		Field f=new Field(new FieldAttr(FieldType.FIELD_STRING,10));
		f.setValue("aaa");
		cdget.set("data[name='ggg']/field",f);
		System.out.println(cdget);
		// array2 is now placed under both ccc and arrayinit.
		cdget.set("data[name='arrayinit']/array",array2);
		System.out.println(cdget);
		CompositeData cdinit = createtestcd();
		cdget.set("data[name='cdinit']/struct",cdinit);
		System.out.println(cdget);
		System.out.println(cd);
	}
	
	/**
	 * Reads the XML message line by line into one string, turns it into bytes and unpacks it into
	 * a new CompositeData through StandardPackageConverter.
	 */
	public CompositeData createtestcd() throws IOException{
		CompositeData cd = new CompositeData();
		StandardPackageConverter spc = new StandardPackageConverter();
		StringBuffer sb = new StringBuffer();
		BufferedReader r = new BufferedReader(new FileReader("e:\\上送核心测试模拟报文.xml"));
		String line = "";
		try{
			// readLine strips line terminators, so the lines are joined with nothing between them.
			while((line = r.readLine()) != null){
				sb.append(line);
			}
		}finally{
			// Closing in finally releases the file even when a read throws.
			r.close();
		}
		// getBytes with no argument encodes the text with the platform default charset.
		byte[] b = sb.toString().getBytes();
		InputPacket op = new InputPacket(b);
		spc.unpack(op,cd,null);
		System.out.println(cd);
		return cd;
	}
}
