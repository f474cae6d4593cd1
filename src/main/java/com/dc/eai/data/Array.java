/*
 * Holds an ordered list of child data elements: all fields of one field type, all structs, or all
 * arrays, with the kind fixed by the first element added. Reads go through getObject, which takes
 * the local element at an index and otherwise asks each registered base array in turn, so one
 * array can be layered over others. String paths such as data.0/struct/data[2]/field are checked
 * by validatexpath. getfirstarrpath splits off the first data/element step and replacepath gives
 * the rest, and each part is resolved here or in the child it names. processPath turns one step's
 * data index into a zero-based position.
 */
package com.dc.eai.data;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Array extends AtomData {
	/**
	 * Child elements in position order; each is an AtomData of the kind recorded in itemType.
	 */
	private List data = new ArrayList();
	
	/**
	 * Kind of element held, null until the first add; after that, adding another kind throws
	 * UnmatchTypeException.
	 */
	private AtomDataType itemType = null;
	/**
	 * Field type shared by every field element, compared by reference when more fields are added.
	 */
	private FieldType fieldType = null;
	private boolean cascadeCreate = false;
	/**
	 * Fallback arrays consulted in insertion order when a local position is empty or past the end.
	 */
	private List base = new ArrayList();

	public Array() {
		this(false);
	}

	public Array(boolean createFlag) {
		this.cascadeCreate = createFlag;
		this.type = ARRAY_TYPE;
	}

	public void addBase(Array baseArray){
		// Null, this array itself and an already registered array are ignored, so the base list
		// holds no repeats and no direct self reference.
		if(baseArray==null||baseArray==this||base.contains(baseArray)){
			return ;
		}
		base.add(baseArray);
	}
	
	public int size(){
		return data.size();
	}
	
	public void addField(Field field) {
		addField(data.size(), field);
	}

	/**
	 * The first field added sets both the element kind and the field type; after that each field
	 * must carry that same type.
	 */
	public void addField(int index, Field field) {
		if (itemType == null) {
			itemType = FIELD_TYPE;
			fieldType = field.getAttr().getType();
		} else if (itemType != FIELD_TYPE) {
			throw new UnmatchTypeException();
		} else if (fieldType == null) {
			fieldType = field.getAttr().getType();
		} else if (fieldType != field.getAttr().getType()) {
			throw new UnmatchTypeException();
		}
		// An index below size overwrites that slot and an index equal to size appends; a larger
		// index makes ArrayList.add throw IndexOutOfBoundsException.
		if (index < data.size()) {
			data.set(index, field);
		} else {
			data.add(index, field);
		}
	}

	public void addStruct(CompositeData struct) {
		addStruct(data.size(), struct);
	}
		
	/**
	 * Same replace-or-append rule as addField, checking only that the array holds structs.
	 */
	public void addStruct(int index, CompositeData struct) {
		if (itemType == null) {
			itemType = STRUCT_TYPE;
		} else if (itemType != STRUCT_TYPE) {
			throw new UnmatchTypeException();
		}
		if (index < data.size()) {
			data.set(index, struct);
		} else {
			data.add(index, struct);
		}
	}

	public void addArray(Array array) {
		addArray(data.size(), array);
	}
		
	/**
	 * Same replace-or-append rule, checking only that the array holds arrays.
	 */
	public void addArray(int index, Array array) {
		if (itemType == null) {
			itemType = ARRAY_TYPE;
		} else if (itemType != ARRAY_TYPE) {
			throw new UnmatchTypeException();
		}
		if (index < data.size()) {
			data.set(index, array);
		} else {
			data.add(index, array);
		}
	}

	//first get from local, else from base; if array then add base;
	public AtomData getObject(int index) {
		AtomData atom = getObjectFromLocal(index);
		// A local nested array is linked to the base element at the same index, so its own lookups
		// can fall back through that base too.
		if(atom!=null&&atom.isArray()){
			AtomData baseAtom = getObjectFromBase(index);
			if(baseAtom!=null&&baseAtom.isArray()){
				((Array)atom).addBase((Array)baseAtom);
			}
			if(baseAtom!=null&&baseAtom.isStruct()&&atom.isStruct()){
				((CompositeData)atom).addBase((CompositeData)baseAtom);
			}
		}
		// The base result is used only when the local slot is empty or out of range.
		if(atom==null){
			atom = getObjectFromBase(index);
		}
		return atom;
	}

	private AtomData getObjectFromLocal(int index) {
		if(index>=size()){
			return null;
		}
		return (AtomData) data.get(index);
	}
	
	private AtomData getObjectFromBase(int index) {
		AtomData atom = null;
		// Bases are searched in the order added and the first non-null answer wins; each base's
		// getObject may in turn consult its own bases.
		for(int i=0;i<base.size();i++){
			Array array = (Array)base.get(i);
			atom = array.getObject(index);
			if(atom!=null){
				break;
			}
		}
		return atom;
	}
	
	/**
	 * Null means neither this array nor any base has an element there; a present element of
	 * another kind throws UnmatchTypeException.
	 */
	public CompositeData getStruct(int index) {
		AtomData obj = getObject(index);
		if (obj == null) {
			return null;
		}
		if (obj.isStruct()) {
			return (CompositeData) obj;
		} else {
			throw new UnmatchTypeException();
		}
	}

	public Field getField(int index) {
		AtomData obj = getObject(index);
		if (obj == null) {
			return null;
		}
		if (obj.isField()) {
			return (Field) obj;
		} else {
			throw new UnmatchTypeException();
		}
	}

	public Array getArray(int index) {
		AtomData obj = getObject(index);
		if (obj == null) {
			return null;
		}
		if (obj.isArray()) {
			return (Array) obj;
		} else {
			throw new UnmatchTypeException();
		}
	}

	public boolean isCascadeCreate() {
		return cascadeCreate;
	}

	public void setCascadeCreate(boolean create) {
		this.cascadeCreate = create;
	}
	
	/**
	 * For data.0/struct/data.1/field, first is data.0/struct, and the struct at position 0 then
	 * resolves data.1/field; a path that fails validatexpath throws.
	 */
	public Object get(String path){
		//validatexpath
		if(validatexpath(path)){
			String first = getfirstarrpath(path);
			Object obj = getOneLevel(first);
			if(first.equals(path)){
				return obj;
			}
			path = replacepath(path);
			if(obj instanceof AtomData){
				if(obj instanceof Field){
					return getField((Field) obj, path);
				}
				if(obj instanceof Array){
					return ((Array)obj).get(path);
				}
				if(obj instanceof CompositeData){
					return ((CompositeData)obj).get(path);
				}
			}
	        throw new NOAllowedException("others properties are readonly");
		}
		 throw new NOAllowedException("others properties are readonly");
	}

	/**
	 * For the remainder .1 left after removing the word field, this returns field.get(1); any
	 * bracket left in the remainder throws.
	 */
	public Object getField(Field field, String path) {
		if(path.equals("field")){
			return field;
		}
		path = path.replace("field", "");
		if(path.indexOf("[")>-1){
			throw new NOAllowedException("others properties are readonly");
		}
		int index = -1;
		if(path.indexOf(".")>-1){
			index = new Integer(path.substring(1).trim());
		}else{
			index = new Integer(path.substring(path.indexOf("[")+1,path.indexOf("]")).trim());
		}
		
		if (index == -1) {
			return null;
		}
		return field.get(index);
	}

	/**
	 * One step such as data[2]/array resolves to getArray(1); a field step with a suffix, like
	 * data.0/field.1 or a text selector, reads element 0 of the field found from the part ending
	 * at field.
	 */
	public Object getOneLevel(String path) {
		if(path.endsWith("field")){
			int index = processPath(path,"field");
	        if(index!=-1){
		        return getField(index);
	        }
	        return null;
		}
		if(path.indexOf("field")>-1&&!path.endsWith("field")){
			String tag = "field";
			String prefix = path.substring(0, path.indexOf(tag)+tag.length());
			int index = processPath(prefix,"field");
			if(index!=-1&&getField(index)!=null){
				return getField(index).get(0);
			}
			return null;
		}else if(path.endsWith("array")){
			int index = processPath(path,"array");
	        if(index != -1){
	            return getArray(index);
	        }
	        return null;
		}else if(path.endsWith("struct")){
			int index = processPath(path,"struct");
	        if(index!=-1){
		        return getStruct(index);
	        }
	        return null;
		}
        throw new NOAllowedException("others properties are readonly");
	}
	/**
	 * Strips the word data and the trailing /field, /array or /struct, leaving only the index
	 * part. data.2/field leaves .2 and gives 2; data[3]/array leaves [3] and gives 2, because
	 * bracket indexes count from one; a name selector matches neither form and gives -1.
	 */
	private int processPath(String path,String tag) {
		path = path.replaceAll("data", "");
		path = path.replaceAll("\\/(field|array|struct)", "");
		
		String regexLeft = "\\[";
		String number = "(0|[1-9]\\d*)";
		String numberz = "[1-9]\\d*";
		String regexRight = "\\]";
		if(Pattern.compile("\\."+number).matcher(path).matches()){
			return new Integer(path.substring(1));
		}else if(Pattern.compile(regexLeft+numberz+regexRight).matcher(path).matches()){
			return (new Integer(path.replaceAll(regexLeft, "").replaceAll(regexRight, "").trim()))-1;
		}
		return -1;
		
	}
	
	public Object get(int propertyIndex) {
		return getObject(propertyIndex);
	}

	/**
	 * A single step is stored here; a longer path goes to the child named by its first step,
	 * creating a missing array or struct child when that step has a numeric index.
	 */
	public void set(String path, Object value) {
		//validatexpath
		if(validatexpath(path)){
			String first = getfirstarrpath(path);
			if(first.equals(path)){
				setOneLeve(path,value);
				return ;
			}
			Object obj = getOneLevel(first);
			if(obj==null){
				if(first.endsWith("array")){
					int index = processPath(first,"array");
					if(index != -1){
						// The new child is appended at the end of this array, not placed at the
						// parsed index.
						obj = new Array();
						addArray((Array) obj);
					}else{
						throw new NOAllowedException("others properties are readonly");
					}
				}else if(first.endsWith("struct")){
					int index = processPath(first,"struct");
					if(index != -1){
						obj = new CompositeData();
						addStruct((CompositeData) obj);
					}else{
						throw new NOAllowedException("others properties are readonly");
					}
				}
			}
			path = replacepath(path);
			// A path cannot go below a field, so the call returns without changing anything.
			if(obj instanceof Field){
				return;
			}
			if(obj instanceof Array){
				((Array)obj).set(path, value);
			}
			if(obj instanceof CompositeData){
				((CompositeData)obj).set(path, value);
			}
			return;
		}
		throw new NOAllowedException("others properties are readonly");
	}

	/**
	 * A field, array or struct step with a numeric index goes to that slot, while one with a name
	 * selector (index -1) is appended. A field step followed by a selector writes the value into
	 * element 0 of an existing field, and throws if that field is absent.
	 */
	public void setOneLeve(String path, Object value) {
		if(path.endsWith("field")){
			int index = processPath(path,"field");
			if(index!=-1){
				addField(index,(Field)value);
			}else{
				addField((Field)value);
			}
		}else if(path.indexOf("field")>-1&&!path.endsWith("field")){
			String tag = "field";
			String prefix = path.substring(0, path.indexOf(tag)+tag.length());
			int index = processPath(prefix,"field");
			Field field = getField(index);
			if(field == null){
				throw new NOAllowedException("others properties are readonly");
			}
			field.set(0, value);
		}else if(path.endsWith("array")){
			int index = processPath(path,"array");
			if(index!=-1){
				addArray(index,(Array)value);
			}else{
				addArray((Array)value);
			}
		}else if(path.endsWith("struct")){
			int index = processPath(path,"struct");
			if(index!=-1){
				addStruct(index,(CompositeData)value);
			}else{
				addStruct((CompositeData)value);
			}
		}else{
			throw new NOAllowedException("others properties are readonly");
		}
	}

	/**
	 * Dispatches on the value's element kind so the usual kind checks and replace-or-append rules
	 * apply; a value that is not an AtomData throws.
	 */
	public void set(int propertyIndex, Object value) {
		if(value instanceof AtomData){
			if(((AtomData)value).isField()){
				addField(propertyIndex, (Field)value);
			}else if(((AtomData)value).isArray()){
				addArray(propertyIndex, (Array)value);
			}else if(((AtomData)value).isStruct()){
				addStruct(propertyIndex, (CompositeData)value);
			}else{
				throw new NOAllowedException("others properties are readonly");
			}
		}else{
			throw new NOAllowedException("others properties are readonly");
		}
	}
	
	public boolean validatexpath(String path) {
		String atomtype = "(sys-header|app-header|local-header|body|array|struct)";
		String structtype = "(sys-header|app-header|local-header|body|struct)";
		String number = "(0|[1-9]\\d*)";
		String numberz = "[1-9]\\d*";
		String text = "(\\w|_)+\\d*";
		String numberdata = "(data\\." + number + "|data\\[" + numberz + "\\])";
		String textdata = "data\\[\\@?name=(\\'\\'|\\'" + text + "\\')\\]";
		String field = "(field\\[\\@?text=\\'(" + number + "|" + text + ")"
				+ "\\'\\]|field\\." + number + "|field\\[" + numberz + "\\])";
		String atom = "(" + field + "|field|array|struct)";
		String numdata = "(" + numberdata + "|" + textdata + ")";
		String struct = numdata + "\\/" + atom;
		String body = atomtype + "\\/" + "(" + numberdata + "|" + textdata
				+ ")";
		String arraypath = numberdata + "\\/" + atom + "(\\/" + "(" + numberdata
				+ "|" + textdata + ")\\/" + atom + ")*";
		Pattern p = Pattern.compile(arraypath);
		Matcher m = p.matcher(path);
		return m.matches();
	}
	/**
	 * Same grammar limited to exactly one numeric data step and one element, for example
	 * data[1]/array.
	 */
	public boolean validatexpathsub(String path) {
		String atomtype = "(sys-header|app-header|local-header|body|array|struct)";
		String structtype = "(sys-header|app-header|local-header|body|struct)";
		String number = "(0|[1-9]\\d*)";
		String numberz = "[1-9]\\d*";
		String text = "(\\w|_)+\\d*";
		String numberdata = "(data\\." + number + "|data\\[" + numberz + "\\])";
		String textdata = "data\\[\\@?name=(\\'\\'|\\'" + text + "\\')\\]";
		String field = "(field\\[\\@?text=\\'(" + number + "|" + text + ")"
				+ "\\'\\]|field\\." + number + "|field\\[" + numberz + "\\])";
		String atom = "(" + field + "|field|array|struct)";
		String numdata = "(" + numberdata + "|" + textdata + ")";
		String struct = numdata + "\\/" + atom;
		String body = atomtype + "\\/" + "(" + numberdata + "|" + textdata
				+ ")";
		String arraypath = numberdata + "\\/" + atom;
		Pattern p = Pattern.compile(arraypath);
		Matcher m = p.matcher(path);
		return m.matches();
	}
	/**
	 * Removes every numeric data/element step followed by a slash, leaving the tail for the child:
	 * data.0/struct/data.1/field becomes data.1/field.
	 */
	public String replacepath(String path) {
		String atomtype = "(sys-header|app-header|local-header|body|array|struct)";
		String structtype = "(sys-header|app-header|local-header|body|struct)";
		String number = "(0|[1-9]\\d*)";
		String numberz = "[1-9]\\d*";
		String text = "(\\w|_)+\\d*";
		String numberdata = "(data\\." + number + "|data\\[" + numberz + "\\])";
		String textdata = "data\\[\\@?name=(\\'\\'|\\'" + text + "\\')\\]";
		String field = "(field\\[\\@?text=\\'(" + number + "|" + text + ")"
				+ "\\'\\]|field\\." + number + "|field\\[" + numberz + "\\])";
		String atom = "(" + field + "|field|array|struct)";
		String numdata = "(" + numberdata + "|" + textdata + ")";
		String struct = numdata + "\\/" + atom;
		String body = atomtype + "\\/" + "(" + numberdata + "|" + textdata
				+ ")";
		String arraypath = numberdata + "\\/" + atom + "\\/";
		
		return path.replaceAll(arraypath, "");
	}
	/**
	 * Returns the first numeric data/element step found in the path, for example data.0/array from
	 * data.0/array/data.1/field, and throws when there is none.
	 */
	public String getfirstarrpath(String path) {
		String atomtype = "(sys-header|app-header|local-header|body|array|struct)";
		String structtype = "(sys-header|app-header|local-header|body|struct)";
		String number = "(0|[1-9]\\d*)";
		String numberz = "[1-9]\\d*";
		String text = "(\\w|_)+\\d*";
		String numberdata = "(data\\." + number + "|data\\[" + numberz + "\\])";
		String textdata = "data\\[\\@?name=(\\'\\'|\\'" + text + "\\')\\]";
		String field = "(field\\[\\@?text=\\'(" + number + "|" + text + ")"
				+ "\\'\\]|field\\." + number + "|field\\[" + numberz + "\\])";
		String atom = "(" + field + "|field|array|struct)";
		String numdata = "(" + numberdata + "|" + textdata + ")";
		String struct = numdata + "\\/" + atom;
		String body = atomtype + "\\/" + "(" + numberdata + "|" + textdata
				+ ")";
		String arraypath = numberdata + "\\/" + atom;
		
		Pattern p = Pattern.compile(arraypath);
		Matcher m = p.matcher(path);
		if(m.find()){
			return m.group();
		}
		 throw new NOAllowedException("others properties are readonly");
	}

}
