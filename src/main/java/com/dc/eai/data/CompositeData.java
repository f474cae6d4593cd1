/*
 * Holds a named tree of data: each node keeps its children in a map keyed by name, may defer
 * lookups to an ordered list of base nodes, and with cascade creation builds missing intermediate
 * structs and arrays on demand. Names use dots for struct members and brackets for array indexes.
 * addObject splits these names and routes through addToStruct and addToArray, while getObject
 * resolves them locally, then by the expression engine, then through the bases. get and set take a
 * second, slash-separated path syntax, which getsupaths turns into name:type:container segments
 * that getValueByPaths and setValueByPaths walk one level at a time.
 */
package com.dc.eai.data;

import com.dc.expr.CompositeDataExprData;
import com.dc.expr.Exp;
import com.dc.expr.Expr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 复合型数据
 * 
 * 表示结构型数据 
 */
public final class CompositeData extends AtomData
{   private  static   Log log=LogFactory.getLog(CompositeData.class);
	
    /**
     * Direct members keyed by the name given at insertion; a key may contain dots or brackets when
     * stored through addObject1, and getObjectFromLocal tries the exact key before any path
     * parsing.
     */
    private HashMap children = new HashMap(); 
    /**
     * When true, getArray and getStruct create absent containers, and additions under a missing
     * parent build that parent; when false, such additions are dropped without error.
     */
    private boolean cascadeCreate = false;
    /**
     * Fallback nodes searched in insertion order when a name is not found locally; the iterator
     * also yields their keys after the local ones.
     */
    private ArrayList base = new ArrayList();
    
    /**
     * Wraps this node so that getObjectFromLocal can evaluate compound names with the expression
     * engine; transient, so default serialization skips it.
     */
    private transient CompositeDataExprData exprData = 
		new CompositeDataExprData(this);
    
    /**
     * 构造函数
     */
    public CompositeData()
    {
        // Cascade creation is on by default.
        this(true);
    }
    
    public CompositeData(boolean createFlag)
    {
        this.cascadeCreate = createFlag;
        this.type = STRUCT_TYPE;
    }
    
    
    /**
     * Ignores this node itself and any base already present, so each base appears once and a node
     * never lists itself.
     */
    public void addBase(CompositeData data)
    {
    	if(data == this)
    		return;
    	if(!this.base.contains(data)){
    		this.base.add(data);
    	}
    }
    
    /**
     * 增加一个基本型数据
     * @param name
     * @param field
     */
    public void addField(String name, Field field){
        this.addObject(name, field);
    }
    
    
    public void addStruct(String name, CompositeData struct)
    {
        this.addObject(name, struct);
    }
    
    /**
     * 增加一个数组
     * @param name
     * @param array
     */
    public void addArray(String name, Array array)
    {   
        this.addObject(name, array);
    }
    
    /**
     * Stores the atom under the name exactly as given, without splitting on dots or brackets, so
     * the exact-key lookup in getObjectFromLocal finds it by the same full key.
     */
    public void addObject1(String fullname, AtomData atom)
    {   
    	if(fullname == null || fullname.equals(""))
    		throw new IllegalArgumentException("bad-name");
    	if(atom == this)       //不能将自己添加成为自己的子对象
    		throw new IllegalArgumentException("reference-to-self");
        children.put(fullname, atom);
    }
    
    
    /**
     * 增加一个原子型数据或复合型数据
     * 
     * @param fullname 全名称
     * <br>其一般形式为: {name}。   
     * 且其自身不含一个点字符即为一般名称(例如：local = "fix", 
     * body = "3", local-header等)：最后直接将objec加入到map中
     * <br>
     * 例如: {name}.{name}.... 等形式的称为全名称。
     *                                                     
     * @param atom
     */
    public void addObject(String fullname, AtomData atom)
    {
    	if(fullname == null || fullname.equals(""))
    		throw new IllegalArgumentException("bad-name");
    	if(atom == this)       //不能将自己添加成为自己的子对象
    		throw new IllegalArgumentException("reference-to-self");
    	// The first dot decides a struct split, but the last bracket pair decides an array split;
    	// a dot anywhere takes precedence over brackets.
    	int p  = fullname.indexOf('.');
    	int i1 = fullname.lastIndexOf('[');
    	int i2 = fullname.lastIndexOf(']');
    	int len = fullname.length();
    	
    	if(p < 0 &&  i1 < 0 && i2 < 0){
    		//一般名称：直接将atom加入到当前对象的children中,并返回
    		this.children.put(fullname, atom);
    		return;
    	}
    	
    	String parent = null;
    	String name = null;
    	// Example: "a.b.c" gives parent "a" and remainder "b.c", which the parent struct's own
    	// addObject splits again. Names such as ".a" or "[1]", where neither branch below applies,
    	// are not stored.
    	if(p > 0){
    		parent = fullname.substring(0, p);
    		name = fullname.substring(p+1);
            this.addToStruct(parent, name, atom);
            return;
        }
    	if(i1 > 0){
            if(i2 < i1)
            	throw new IllegalArgumentException("bad-name");
    		parent = fullname.substring(0, i1);
    		// The index between the last '[' and the last ']' is used as given, so "a[2]" puts the
    		// atom at slot 2 of array a; a non-numeric index throws NumberFormatException.
    		int id = Integer.valueOf(fullname.substring(i1+1,i2)).intValue();
    		AtomData theChild = atom;
    		
    		// 从最内层下标开始，逐层把子对象包装进外层数组
    		while(true){ 
    			// Trace for "a[1][2]": id is 2 and parent is "a[1]"; the first pass fetches or
    			// creates array a[1], stores the atom at 2, then sets id to 1 and parent to "a";
    			// the second pass finds no brackets and exits, and addToArray puts the wrapping
    			// array at a[1].
    			i1 = -1;
    			i2 = -1;
    			len = parent.length();
    			for(int i=0; i<len; i++){
    				char c = parent.charAt(i);
    				if(c == '['){
    					i1 = i;
    				}else if(c == ']'){
    					i2 = i;
    				}
    			}
    			if(i2 < i1)
                	throw new IllegalArgumentException("bad-name");
    			if(i1 <= 0 || i2 <= 0 || i2 <= i1)
    				break;
    			// An existing array at that path is reused so its earlier elements are kept; a new
    			// one stays detached until the next level stores it.
    			Array arr = (Array)this.getObject(parent);
    	        if(arr == null)
    	            arr = new Array();
    	        int theID = Integer.valueOf(parent.substring(i1+1,i2)).intValue();
    	        parent = parent.substring(0,i1);
    	        if(theChild.isArray()){
    				arr.addArray(id, (Array)theChild);
    			}else if(theChild.isStruct()){
    				arr.addStruct(id, (CompositeData)theChild);
    			}else if(theChild.isField()){
    				arr.addField(id, (Field)theChild);
    			}else{
                	throw new IllegalArgumentException("bad-value");
    			}
    			id = theID;
    			theChild = arr;
    		}
            
            this.addToArray(parent, id, theChild);
            return;
        }
    }
    
    
    //parent为该对象的数组的祖宗，如地址表示为[parent][.subName...]
    private void addToStruct(String parent, String subName, AtomData child){
		AtomData t = null;
    	CompositeData struct = null; 
		t = this.getObject(parent);
    	if(t != null && t.isStruct()){
        	struct = (CompositeData)t;
        	struct.addObject(subName, child);
        	return;
    	}
    	if(struct == null && this.cascadeCreate){
			struct = new CompositeData();
       		struct.addObject(subName, child);
       		int i1 = -1;
       		int i2 = -1;
        	int len = parent.length();
        	for(int i = 0; i < len; i++){
        		char c = parent.charAt(i);
        		if(c == '['){
        			i1 = i;
        		}else if(c == ']'){
        			i2 = i;
        		}
        	}
        	if(i1 < 0 && i2 < 0){
        		this.children.put(parent, struct);
        	}else{
        		this.addObject(parent, struct);
        	}
    	}
	}
    
    /**
     * Puts child at index of the array under parent, choosing the Array adder that matches its
     * kind. With cascade creation a missing or non-array parent is replaced by a new array. A
     * child that is neither array, struct nor field raises bad-value.
     */
    private void addToArray(String parent, int index, AtomData child){
		AtomData t = null;
    	Array array = null;
		t = this.getObject(parent);
    	if(t != null && t.isArray()){
        	array = (Array)t;
        	if(child.isArray()){
				array.addArray(index, (Array)child);
			}else if(child.isStruct()){
				array.addStruct(index, (CompositeData)child);
			}else if(child.isField()){
				array.addField(index, (Field)child);
			}else{
            	throw new IllegalArgumentException("bad-value");
			}
    		return;
    	}
    	if(array == null && this.cascadeCreate){
			array = new Array();
			if(child.isArray()){
				array.addArray(index, (Array)child);
			}else if(child.isStruct()){
				array.addStruct(index, (CompositeData)child);
			}else if(child.isField()){
				array.addField(index, (Field)child);
			}else{
            	throw new IllegalArgumentException("bad-value");
			}
			this.children.put(parent, array);
    	}
	}
    
    
    
    /**
     * Returns the text before the first '.' or '[', so "a.b[1]" gives "a"; a name starting with
     * either character is rejected.
     */
    private String getParentRoot(String fullName){
    	int p = -1;
    	int len = fullName.length();
    	for(int i=0; i<len; i++){
    		char c = fullName.charAt(i);
    		if(c=='.'|| c=='['){
    			p = i;
    			break;
    		}
    	}
    	if(p < 0)
    		return fullName;
    	if(p == 0)
    	    throw new IllegalArgumentException("bad-name");
    	else
    	    return fullName.substring(0, p);
    }
    
    /**
     * 读取成员，若为数组或结构,返回内存的引用
     * @param fullname  该成员的全名
     * @return AtomData
     */
    public AtomData getObject(String fullname)
    {
    	// Local results take priority over bases. When the local hit is a struct and a base hit
    	// for the same name is also a struct, the base hit is attached as that struct's base, so
    	// its later lookups also fall through to the base's members.
    	AtomData childFromMe = getObjectFromLocal(fullname);
    	if(childFromMe != null && childFromMe.isStruct()){
    		//从该CompositeData的base List中查找对应的对象
    		AtomData child = getObjectFromBase(fullname);
    		//base中为数组,则进行合并
    		if(child!=null && child.isArray() && childFromMe.isArray()){
    			((Array) childFromMe).addBase((Array) child);
    		}
    		//base中为结构,则进行合并
    		if(child!=null && child.isStruct()){
    			((CompositeData) childFromMe).addBase((CompositeData) child);
    		}
    	}
    	if(childFromMe == null){
    		return getObjectFromBase(fullname);
    	}
    	return childFromMe;
    }
    
    
  //本地查找只能进行该容器之下的相对路径的查找,不能向上再找
    private AtomData getObjectFromLocal(String fullname){
    	// An exact key match is returned even for names containing dots or brackets, which covers
    	// atoms stored through addObject1.
    	AtomData result = (AtomData)children.get(fullname);
    	if(result != null){
    		return result;
    	}
    	int p = -1;
    	int i1 = -1;
    	int i2 = -1;
    	p  = fullname.indexOf('.');
    	i1 = fullname.lastIndexOf('[');
    	i2 = fullname.lastIndexOf(']');
    	// A plain name that missed the map is absent locally; only compound names go on to the
    	// expression engine.
    	if(p < 0 && i1 < 0 && i2 < 0){
    		//a path of name
    		return null;
    	}
    	// The expression is evaluated against exprData, which wraps this node, and the result is
    	// cast to AtomData.
    	Exp exp = Expr.compile(fullname);
		exp = exp.eval(exprData);
		return (AtomData)(exp.objectValue());
    }
    
    /**
     * Each base is queried with its full getObject, so bases of bases are searched depth first;
     * the first non-null result is returned.
     */
    private AtomData getObjectFromBase(String name){
    	AtomData val = null;
    	//接着从base列表中查找数据
    	for(int i=0; i<base.size(); i++){
    		CompositeData data = (CompositeData)base.get(i);
    		val = data.getObject(name);
    		if(val != null){
    			return val;
    		}
    	}
    	return null;
    }
    
    
    /**
     * 得到成员变量
     */
    public Field getField(String name)
    {
        // Returns null when nothing is found locally or in any base, and throws
        // UnmatchTypeException when the name resolves to anything other than a Field.
        AtomData obj = this.getObject(name);
        if(obj == null)
            return null;
        if(obj instanceof Field)
            return (Field)obj;
        else
            throw unmatchType();
    }
    
    public Array getArray(String name)
    {
        // With cascade creation, a missing array is created with the same cascade flag and added
        // through addArray, so an indexed or dotted name also builds its parents, and the new
        // array is returned.
        AtomData obj = this.getObject(name);
        if(obj == null){
        	if(this.cascadeCreate){
        		Array temp = new Array(this.cascadeCreate);
        		this.addArray(name, temp);
        		return temp;
        	}else{
        		return null;
        	}
        }
        else if(obj instanceof Array)
            return (Array)obj;
        else
            throw unmatchType();
    }
    
    
    public CompositeData getStruct(String name)
    {
        // Works like getArray for structs: with cascade creation on, a missing struct is created,
        // stored under the full name and returned.
        AtomData obj = this.getObject(name);
        if(obj == null){
        	if(this.cascadeCreate){
        		CompositeData temp = new CompositeData(this.cascadeCreate);
        		this.addStruct(name, temp);
        		return temp;
        	}else{
        		return null;
        	}
        }
        else if(obj instanceof CompositeData)
            return (CompositeData)obj;
        else
            throw unmatchType();
    }
    
    public void removeObject(String name)
    {
        // Removes a direct key only; members reached through dots, brackets or bases are
        // unaffected.
        if(this.children.containsKey(name)){
            this.children.remove(name);
        }
    }
    
    /**
     * 返回迭代器
     * @return Iterator
     */
    public Iterator iterator(){
    	// Each call replaces the stored iterator field with a fresh one positioned before the
    	// first local key.
    	it = new MyIterator();
    	return it;
    }
    
    private transient Iterator it = new MyIterator();
    
    /**
     * Yields this node's own keys first, then moves through the bases in order, taking each base's
     * iterator, which in turn covers that base's keys and its own bases.
     */
    private class MyIterator implements Iterator {
    	Iterator it;
    	int index = -1;
    	MyIterator(){
    		it = children.keySet().iterator();
    	}
		public boolean hasNext() {
			if(it.hasNext())
				return true;
			// index advances only once the current key iterator is exhausted; the recursive call
			// skips empty bases until one has keys or all are used.
			index++;
			int size = base.size();
			if(index < size){
				CompositeData data = (CompositeData)base.get(index);
				Iterator tmp = data.iterator();
				if(tmp != children.keySet().iterator())
					it = tmp;
				return this.hasNext();
			}
			return false;
		}

		public Object next() {
			return it.next();
		}

		/**
		 * Removes through whichever iterator is active, so it can delete a key from a base's map
		 * as well as from this one's.
		 */
		public void remove() {
			it.remove();
		}
    }
    
    
    
    private UnmatchTypeException unmatchType()
    {
        return new UnmatchTypeException();
    }
    
    public boolean isCascadeCreate() {
		return cascadeCreate;
	}

	public void setCascadeCreate(boolean cascade) {
		cascadeCreate = cascade;
	}


	/**
	 * Counts direct children only; bases are not included.
	 */
	public int size() {
		return this.children.size();
	}


	/**
	 * Checks direct keys only, without parsing dots or brackets or consulting bases.
	 */
	public boolean contains(String name) {
		if(this.children.containsKey(name)){
			return true;
		}
		return false;
	}


	public Object get(int propertyIndex) {
		return null;
	}

	
	public Object get(String path) {
		
		if(!path.startsWith("sys-header")&&!path.startsWith("app-header")&&!path.startsWith("local-header")&&!path.startsWith("body")){
			path="body/"+path;
		}
		List<String> subpaths=this.getsupaths(path);
		if(subpaths!=null){
			
    		return getValueByPaths(subpaths);		
		}else
			throw new NOAllowedException("path is not validate");
	}
    
	/**
	 * Walks the segments from this node. The first name is looked up here; each later name is
	 * looked up in the struct reached so far, or read as a bracketed index when that node is an
	 * array. Reaching a field early returns its value, and a null step returns null. Trace:
	 * "a:struct:body" then "b:field.0:struct" fetch a, then b inside a.
	 */
	private Object getValueByPaths(List<String> paths){
		AtomData parent = null;
		AtomData current = null;
		Object objresult=null;
	    for(int i=0;i<paths.size();i++){
	    	String[] vals=paths.get(i).split(":");
	    	if(i==0){
	    		parent=getObject(vals[0]);
	    		current=parent;
	    	}else if(parent==null){
	    		return null;
	    	}else if(parent.isStruct()){
	    		parent=((CompositeData)parent).getObject(vals[0]);
	    		current=parent;
	    	}else if(parent.isArray()){
	    		int index=Integer.valueOf(vals[0].substring(vals[0].indexOf("[")+1, vals[0].indexOf("]")).trim());
	    	 
	    		parent=((Array)parent).getObject(index);
	    		current=parent;
	    	}
	    	else if(parent.isField()){
	    		objresult=((Field)parent).getValue();
	    		return objresult;
	    	}else
	    		throw new NOAllowedException("path is not validate");
	    }
	    if(paths.size()>0){
	    	String[] vals=paths.get(paths.size()-1).split(":");
	    	// A last type of exactly "field" returns the Field node itself, while typed forms such
	    	// as field.0 or field[@text='x'] return its value.
	    	if(parent!=null&&!vals[1].equals("field")&&vals[1].startsWith("field")){
	    		objresult=((Field)parent).getValue();
	    		return objresult;
	    	}
	    }
	    return current;
	}

	private boolean validate(String[] subpaths){

		return true;
	}
   
	public void set(int propertyIndex, Object value) {
		
		
	}

	
	/**
	 * name keeps the caller's text for the dotted-name form, while path gains the body prefix for
	 * segment parsing.
	 */
	public void set(String path, Object value) {
		String name=path;
		if(!path.startsWith("sys-header")&&!path.startsWith("app-header")&&!path.startsWith("local-header")&&!path.startsWith("body")){
			path="body/"+path;
		}
		List<String> subpaths=this.getsupaths(path);

		String text = "(\\w|_)+\\d*";
    	String numberz = "[1-9]\\d*";
		String cdrightpath=text+"(\\."+text+")*(\\["+numberz+"\\])?";
	    // A dotted name with an optional index starting at 1, such as "a.b[3]", goes through
	    // addObject, which counts from 0; other paths use the segment form.
	    if(Pattern.compile(cdrightpath).matcher(name).matches()){
	    	Matcher im=Pattern.compile("\\[(\\d+)\\]$").matcher(name);
	    	if(im.find())
	    		name=name.substring(0,im.start())+"["+(Integer.parseInt(im.group(1))-1)+"]";
	    	this.addObject(getsupaths1(name), (AtomData) value);
	    }else if(subpaths!=null){
	    	setValueByPaths(subpaths,value);
	    }else{
	    	throw new NOAllowedException("path is not validate");
	    }
		
	}
	/**
	 * A single segment is applied to this node. Longer paths walk every segment but the last,
	 * creating a missing struct or array according to its declared type; a segment typed field
	 * ends the walk by adding or updating that field. The last segment is then added to, or set
	 * inside, the container reached.
	 */
	private void setValueByPaths(List<String> paths , Object value) {
		AtomData parent = null;
		AtomData current = null;
		if(paths.size()==1){
    		String[] vals=paths.get(0).split(":");
    		// The types "struct", "array" and "field" store value itself as the node, so it must
    		// already be of that class; other field forms such as field.0 write value into the
    		// existing Field with set(0, value).
    		if(vals[1].equals("struct")){
    			this.addStruct(vals[0], (CompositeData)value);

    		}else if(vals[1].equals("array")){
    			this.addArray(vals[0], (Array)value);
        	}else if(vals[1].equals("field")){
        		this.addField(vals[0], (Field)value);
    		}else if(vals[1].equals("field")||vals[1].startsWith("field")){
    			
    			Field f=this.getField(vals[0]);
    			if(f!=null)
    			   f.set(0, value);
    			else
    			   throw new NOAllowedException("path is not validate");

    		}else{
        		throw new NOAllowedException("path is not validate");	

    		}
    		
    		return;
    	}
	    for(int i=0;i<paths.size()-1;i++){
	    	String[] vals=paths.get(i).split(":");
	    	// The first segment is resolved on this node and created there when missing; a field
	    	// type at this position is rejected.
	    	if(parent==null){
	    		current=getObject(vals[0]);
	    		if(current==null){
	    			if(vals[1].equals("struct")){
	    				current=new CompositeData();
	    				this.addStruct(vals[0], (CompositeData)current);

	    			}else if(vals[1].equals("array")){
	    				 current=new Array();
	    				 this.addArray(vals[0], (Array)current);
	            	}else{
	            		throw new NOAllowedException("path is not validate");	
	        		}
	    		}
	    		parent=current;
	    	}else if(parent.isStruct()){
	    		current=((CompositeData)parent).getObject(vals[0]);
		    	if(current==null){
	    			if(vals[1].equals("struct")){
	    				current=new CompositeData();
	    				((CompositeData)parent).addStruct(vals[0], (CompositeData)current);

	    			}else if(vals[1].equals("array")){
	    				current=new Array();
	    				((CompositeData)parent).addArray(vals[0], (Array)current);
	        		}else if(vals[1].equals("field")){
	        			((CompositeData)parent).addField(vals[0], (Field)value);
	        			return;
	            	}else if(vals[1].equals("field")||vals[1].startsWith("field")){
	        			Field f=((CompositeData)parent).getField(vals[0]);
	        			if(f!=null)
	        				f.set(0, value);
	        			else
	        			   throw new NOAllowedException("path is not validate");
	            		return;

	            	}
	    		}
	    		parent=current;
	    	}else if(parent.isArray()){
	    		// The segment name has the form "[n]", and getsupaths has already made n
	    		// zero-based.
	    		int index=Integer.valueOf(vals[0].substring(vals[0].indexOf("[")+1, vals[0].indexOf("]")).trim());

	    		current=((Array)parent).getObject(index);
	    		if(current==null){
	    			if(vals[1].equals("struct")){
	    				current=new CompositeData();
	    				((Array)parent).addStruct(index, (CompositeData)current);
	    			}else if(vals[1].equals("array")){
	    				 current=new Array();
	    				((Array)parent).addArray(index, (Array)current);
	        		}else if(vals[1].equals("field")){
	        			((Array)parent).addField(index, (Field)value);
	        			return;
	            	}else if(vals[1].equals("field")||vals[1].startsWith("field")){
	        			Field f=((Array)parent).getField(index);
	        			if(f!=null)
	        				f.set(0, value);
	        			else
	        			   throw new NOAllowedException("path is not validate");
	            		return;
	            	}
	    		}
	    		parent=current;
	    	}
	    }
    
	    if(parent!=null){
		    String[] vals=paths.get(paths.size()-1).split(":");
		    if(parent.isStruct()){	    	
	    		if(vals[1].equals("struct")){
	    			((CompositeData)parent).addStruct(vals[0], (CompositeData)value);

	    		}else if(vals[1].equals("array")){
	    			((CompositeData)parent).addArray(vals[0], (Array)value);
	        	}else if(vals[1].equals("field")){
	        		((CompositeData)parent).addField(vals[0], (Field)value);
	    		}else if(vals[1].equals("field")||vals[1].startsWith("field")){
	    			Field f=((CompositeData)parent).getField(vals[0]);
	    			if(f!=null)
	    				f.set(0, value);
	    			else
	    				throw new NOAllowedException("path is not validate");

	    		}else{
	        		throw new NOAllowedException("path is not validate");	

	    		}
		    }else if(parent.isArray()){
		    	int index=Integer.valueOf(vals[0].substring(vals[0].indexOf("[")+1, vals[0].indexOf("]")).trim());

		    	if(vals[1].equals("struct")){
	    			((Array)parent).addStruct(index, (CompositeData)value);
	    		}else if(vals[1].equals("array")){
	    			((Array)parent).addArray(index, (Array)value);
	        	}else if(vals[1].equals("field")){
	        		((Array)parent).addField(index, (Field)value);
	    		}else if(vals[1].equals("field")||vals[1].startsWith("field")){
	    			Field f=((Array)parent).getField(index);
	    			if(f!=null)
	    				f.set(0, value);
	    			else
	    				throw new NOAllowedException("path is not validate");
	    		}else{
	        		throw new NOAllowedException("path is not validate");	

	    		}
		    }else{
	    		throw new NOAllowedException("path is not validate");	
		    }
		}else
			throw new NOAllowedException("path is not validate");
		
	}
	
	/**
	 * Splits a slash path by pairing the k-th unit match, "data.../type", with the k-th container
	 * match, "containerType/data...", and stops when either runs out. Each segment becomes
	 * "name:type:containerType", with ":false" appended for index segments under a struct-like
	 * container. Returns null rather than an empty list when nothing matches, which get and set
	 * treat as an invalid path.
	 */
	public List<String> getsupaths(String paths){
		
		String atomtype="(sys-header|app-header|local-header|body|array|struct)";
		String structtype="(sys-header|app-header|local-header|body|struct)";
		String number = "(0|[1-9]\\d*)";
		String numberz = "[1-9]\\d*";
		String text = "(\\w|_)+\\d*";
		// An element is data.n with n counted from 0 or data[n] with n counted from 1; a named
		// element is data[@name='x'] or data[name='x'], and the name may be empty.
		String path="(data\\"+"."+number+""+"|"+"data\\["+numberz+"\\])";
		String pathname="data\\[\\@?name=(\\'\\'|\\'"+text+"\\')\\]";
		// Leaf forms are field[@text='v'], field.n and field[n]; plain field, array and struct are
		// also accepted as unit types.
		String field="(field"+"\\[\\@?text="+"\\'("+number+"|"+text+")"+"\\'\\]"+"|"+"field\\."+number+"|field\\["+numberz+"\\])";	
		String atom="("+field+"|field|array|struct)";
		String danyuan=	"("+path+"|"+pathname+")"+"\\/"+atom;
		String subpathtype=atomtype+"\\/"+"("+path+"|"+pathname+")";
		String patten=danyuan;
		String typepatten=subpathtype;
		Pattern p=Pattern.compile(patten);
		Pattern pt=Pattern.compile(typepatten);
		Matcher pm=pt.matcher(paths);

		List<String> params=new ArrayList<String>(0);
		Matcher m=p.matcher(paths);
		boolean found=true;
		while (m.find() && pm.find()) {
			  String val=m.group();
			  String valpt=  pm.group();
			  // Removing the element part leaves just the container type, so "body/data.0" gives
			  // "body".
			  String parentType=valpt.replaceAll("\\/("+path+"|"+pathname+")","");//取父容器的类型
			  System.out.println("---------------parentType:"+parentType+" ");
			  String type=val.substring(val.lastIndexOf("/")+1);
				String ss=val;
				ss=ss.replaceAll("\\/"+atom, "");
				// Trace: "data.0" loses "data" to give ".0" and becomes "[0]", while "data[2]"
				// becomes "[1]", so both forms end as zero-based bracketed names.
				if(val.matches(path+"\\/"+atom)){
					String v=ss.replace("data", "");
					if(v.indexOf(".")>-1){
						v=v.substring(v.indexOf(".")+1);
						v="["+v+"]";
					}else{
						v="["+(Integer.valueOf(v.substring(v.indexOf("[")+1, v.indexOf("]")).trim())-1)+"]";
					}
					if(parentType.matches(structtype)){
						params.add(v+":"+type+":"+parentType+":"+false);

					}else{
						params.add(v+":"+type+":"+parentType);
					}
				}else if(val.matches(pathname+"\\/"+atom)){
					// The name is the text between the outer quotes, so data[@name='acct'] gives
					// acct.
					int l=ss.indexOf("'");
					int r=ss.lastIndexOf("'");
					String v=ss.substring(l+1,r);
					v=v.trim();		
						params.add(v+":"+type+":"+parentType);
				}
		  }
		
		
		 
		return params.size()>0?params:null;
	}

	/**
	 * Joins the segment names with '.', e.g. "a" and "b" give "a.b". A path without segments, such
	 * as the plain name "a.b", is returned as it is.
	 */
	public String getsupaths1(String paths) {
		
		List<String> params=getsupaths(paths);
		if(params==null)
			return paths;

		StringBuffer ssb=new StringBuffer();
		for(int i=0;i<params.size();i++){
			// Only the part before the first colon of each segment is kept.
			ssb.append(params.get(i).substring(0,params.get(i).indexOf(":")));
			if(i<params.size()-1)
				ssb.append(".");
		}
		return ssb.toString();
	}
}
