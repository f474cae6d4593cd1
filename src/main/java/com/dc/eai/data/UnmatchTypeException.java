/*
 * Unchecked, since Field returns it as a RuntimeException; every instance carries the code
 * DataTypeUnmatch and the text msg.getMessage maps to it.
 */
package com.dc.eai.data;

import com.dc.exception.BaseException;
import com.dc.util.Message;

   public class UnmatchTypeException extends BaseException
   {
      private static final Message msg = Message.getInstance(UnmatchTypeException.class);
      private static final String errCode = "DataTypeUnmatch";
      
      public UnmatchTypeException()
      {
         super(errCode,msg.getMessage(errCode));
      }
   }
