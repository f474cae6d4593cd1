/*
 * Renders a Float or Double as plain decimal text instead of scientific notation. It builds a
 * DecimalFormat pattern from scale, drops any commas, and pads a whole-number result with scale
 * zeros. main builds a Field with FieldTools and prints sample conversions.
 */
package com.renribex.framework.utils.format;

import com.dc.eai.data.Field;
import com.dc.eai.data.FieldType;
import com.renribex.framework.utils.compositedatatools.FieldTools;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>Description: 这个类是在CDC系统中处理Field的Double类型显示格式问题</p>
 */

public class NumberFormater {

  private static Log log = LogFactory.getLog(NumberFormater.class);


  public NumberFormater() {
  }


 /**
     * 这个方法是在当数据的默认显示类型为科学计数法的Field在CDC系统中生成数据格式化显示字符串
     *
     * @param obj
     *            传入数据的类型为double或Float类型
     * @param length
     * @param scale
     * @return 根据输入的数据、预设定保留的精度以及场的最大长度等属性生成String
     */

  public String execute(Object obj,  int length, int scale) {

    // With scale 3 the pattern is "0.###", meaning at most three fraction digits with trailing
    // zeros dropped. Scale 0 allows up to eight fraction digits, and a negative scale only logs
    // and keeps "0.".
    String tempPatten = "0.";
    if(scale>0){
      for (int i = 0; i < scale; i++) {
        tempPatten += "#";
      }
    }else if(scale == 0){
      tempPatten = "0.########";
    }else{
      log.error("传入的数据的精度设定错误！");
    }


    // Locale.ROOT symbols keep '.' as the decimal separator whatever the default locale; rounding
    // uses DecimalFormat's default HALF_EVEN.
    DecimalFormat df = new DecimalFormat(tempPatten, new DecimalFormatSymbols(Locale.ROOT));
    String resu = null;
    StringBuffer sb = new StringBuffer();

    try{
      resu = df.format(obj);
      for (int i = 0; i < resu.length(); i++) {
        if (resu.charAt(i) != ','){
          sb.append(resu.charAt(i));
        }
      }
      // Take 12345678.0 with length 18 and scale 3: it formats as "12345678", which is shorter
      // than 18 and has no '.', so it becomes "12345678.000".
      if(sb.length()<length && scale> 0 && sb.indexOf(".")==-1){
        sb.append(".");
        for(int i=0;i<scale;i++){
          sb.append("0");
        }
      }
    }catch(Exception e){
      // A non-numeric obj makes format throw, so the error is logged and an empty string is
      // returned.
      log.error("传入的数据类型应该为Double类型或Float类型");
      e.printStackTrace();
    }

    return sb.toString();
  }

  public static void main(String[] args) {

    NumberFormater nft = new NumberFormater();

    String sd = "12345678";
    FieldType fieldType = FieldType.FIELD_DOUBLE;
    Field field = FieldTools.createLongField(sd,fieldType,18,0);

      System.out.println("====field---after--------" + nft.execute(new Double(field.getValue().toString()), 18, 3));

    double d = 9.999999999999999E14;//默认以科学计数法显示的Double数
    System.out.println(new Double(d));
    if(d<Double.MAX_VALUE)
      System.out.println(nft.execute(new Double(d), 17, 1));

    float f = 9.999999E06F;//默认以科学计数法显示的Float数
    System.out.println(new Float(f));
    if(f<Float.MAX_VALUE)
      System.out.println(nft.execute(new Float(f), 7, 0));
  }


}
