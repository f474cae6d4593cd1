/*
 * Holds a field's declared type, length and scale, with no setters. It compares by value, so equal
 * triples also hash alike.
 */
package com.dc.eai.data;

import java.io.Serializable;
import java.util.Objects;

   public final class FieldAttr implements Serializable
   {
      private FieldType type;
      private int length;
      private int scale;
      
      public FieldAttr(FieldType type, int length)
      {
         this(type,length,0);
      }
      
      public FieldAttr(FieldType type, int length, int scale)
      {
         this.type = type;
         this.length = length;
         this.scale = scale;
         // Scale survives only for decimal and string types: new FieldAttr(FIELD_INT, 10, 2) keeps
         // scale 0, while FIELD_DOUBLE keeps 2.
         if( !FieldType.decimalType(type) && 
             !FieldType.stringType(type) )
         {
            this.scale = 0;
         }
      }
      
      public FieldType getType()
      {
         return type;
      }
      
      public int getLength()
      {
         return length;
      }
      
      public int getScale()
      {
         return scale;
      }
      
      public boolean equals(Object obj)
      {
         if(obj == null || !(obj instanceof FieldAttr))
         {
            return false;
         }else
         {
            FieldAttr attr = (FieldAttr)obj;
            // Types compare by identity, which works because each FieldType is a fixed static
            // instance made by its private constructor.
            if( type == attr.type && 
                length == attr.length &&
                scale == attr.scale )
            {
               return true;
            }else
            {
               return false;
            }
         }
      }
      
      public int hashCode()
      {
         return Objects.hash(type, length, scale);
      }
   }
