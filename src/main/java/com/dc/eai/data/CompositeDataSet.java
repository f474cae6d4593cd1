/*
 * Keeps named data trees in a map and records insertion order in a growing name array, so callers
 * can reach the first, last and second-to-last entries. Each putData appends the name, so a
 * repeated name appears more than once in the order while the map holds only its latest data.
 */
package com.dc.eai.data;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** 复合型数据集 */
public class CompositeDataSet
{
    private Map map = new HashMap();
    private String[] names = new String[10];
    private int size = 0;
         
    public void putData(String name, CompositeData data)
    {
        if(name == null || name.equals(""))
            throw new IllegalArgumentException("bad-data-name");     
        
        // Doubles the array when it is full, so the eleventh put grows it from 10 to 20 slots.
        if(this.size >= this.names.length){
            String temp[] = new String[this.names.length * 2];
            System.arraycopy(this.names, 0, temp, 0, this.names.length);
            this.names = temp;
        }
   
        this.map.put(name, data);
        this.names[this.size++] = name;
    }
    
    public CompositeData getData(String name)
    {
        if(name == null || name.equals(""))
            return null;
        return (CompositeData)this.map.get(name);
    }
    
    public CompositeData getDefaultData()
    {
        if(this.names[0] != null){
            return this.getData(names[0]);
        }
        else
            return null;
    }
    
    public CompositeData getCurrentData()
    {
        if(this.size > 0){
            String dataname = this.names[this.size-1];
            if(dataname != null)
                return this.getData(dataname);
        }
        return null;
    }
    
    public CompositeData getPreviousData()
    {
        // With fewer than two entries this falls back to the current data, which is null when the
        // set is empty.
        if(this.size > 1){
            String dataname = this.names[this.size-2];
            if(dataname != null)
                return this.getData(dataname);
        }
        return this.getCurrentData();
    }
    
    public void removeData(String name)
    {
    	this.map.remove(name);
    	// Drops every occurrence of the name, compacts the remaining names forward in order and
    	// clears the freed tail slots.
    	int kept = 0;
    	for(int i = 0; i < this.size; i++){
    	    if(!this.names[i].equals(name))
    	        this.names[kept++] = this.names[i];
    	}
    	for(int i = kept; i < this.size; i++)
    	    this.names[i] = null;
    	this.size = kept;
    }
    
    /**
     * 返回迭代器
     * @return Iterator
     */
    public Iterator iterator(){
    	it = new DataIterator();
    	return it;
    }
    
    private DataIterator it = new DataIterator();
    
    /**
     * Walks names from 0 to size; remove shifts later names left and shrinks size but leaves the
     * map entry in place.
     */
    private class DataIterator implements Iterator {
    	private int index = 0;
		public boolean hasNext() {
			if(index < size){
				return true;
			}
			return false;
		}
		public Object next() {
			return names[index++];
		}
		public void remove() {
			index--;
			names[index] = null;
			System.arraycopy(names, index+1, names, index, size-(index+1));
			size--;
		}
    }
    
    public int size()
    {
    	return this.size;
    }

}
