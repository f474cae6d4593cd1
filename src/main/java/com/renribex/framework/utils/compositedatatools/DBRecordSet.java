package com.renribex.framework.utils.compositedatatools;

import java.util.ArrayList;
import java.util.List;

//==========================================================================
/**
 * 作用类似于java.sql.ResultSet，重要方法与java.sql.ResultSet对应。<br>
 * @use {@linkplain DBRecord}
 */

public class DBRecordSet
{
//==========================================================================
//  private data members
//==========================================================================
    private List list;

//==========================================================================
//  constructor
//==========================================================================
    public DBRecordSet()
    {
        list=new ArrayList();
    }

//==========================================================================
//  clone
//==========================================================================
    protected DBRecordSet(DBRecordSet dbRecordSet)
    {
        list=new ArrayList(dbRecordSet.list);//浅拷贝：只复制列表本身，其中的DBRecord对象仍是共享的。
    }

//==========================================================================
//  instance methods
//==========================================================================
    /**该方法把已有的List引入DBRecordSet中，注意不是拷贝，通过调用该方法DBRecordSet把List作为对象的一个属性
     * @param list List
     */
    public void addList(List list)
    {
        // Takes the caller's list without copying, so later changes made through either side are
        // seen by both. getRow casts, so the list must hold only DBRecord objects.
        this.list=list;
    }

    /**该方法把list中的i位置到j位置的对象加入到DBRecordSet的另一个list中
     * 返回List的一个区域，从i（包括）到j（不包括）
     * @param i 开始位置（包括）。
     * @param j 结束位置（不包括）。
     * @return DBRecordSet
     */
    DBRecordSet subRecordSet(int i,int j)
    {
        // The result is backed by this set's list: writes through it change this set, and
        // structural changes to this set afterwards make it unusable. Example: subRecordSet(2,5)
        // covers rows 2, 3 and 4. Requires 0 <= i <= j <= size().
        List subList=list.subList(i,j);

        DBRecordSet subRecordSet=new DBRecordSet();
        subRecordSet.list=subList;
        return subRecordSet;
    }

//--------------------------------------------------------------------------
    /**
     * Adds the specified element to the end of this list.
     * @param dbRecord DBRecord
     */
    public void addRow(DBRecord dbRecord)
    {
        list.add(dbRecord);
    }

    /**
     * Returns the element at the specified position in this list.
     * @param i int
     * @return DBRecord
     */
    public DBRecord getRow(int i)
    {
        return (DBRecord)list.get(i);
    }

    /**
     * 该方法删除DBRecordSet中i处的DBRecord并返回被删除的DBRecord。
     * @param i int
     * @return DBRecord
     */
    public DBRecord deleteRow(int i)
    {
        // Later rows shift down by one, so remove several rows from the highest index down.
        return (DBRecord)list.remove(i);
    }

    /**
     * 该方法能够返回DBRecordSet对象共有多少行。
     * @return int
     */
    public int size()
    {
        return list.size();
    }
    /**
     * 如果当前结果集不包含任何记录，则isEmpty返回为true。
     * @return boolean
     */
    public boolean isEmpty()
    {
        return list.isEmpty();
    }

    @Override
    public String toString()
    {
        return list.toString();
    }
}
