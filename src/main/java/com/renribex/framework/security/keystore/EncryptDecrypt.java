/*
 * Contract for key handling by node: fetching a key by node and type, encrypting and decrypting
 * the MK, BK and WK keys, and encrypting or decrypting field data as strings or byte arrays with a
 * length, key sign and algorithm selector.
 */
package com.renribex.framework.security.keystore;

public interface EncryptDecrypt {
  public String getKey(String nodeID,String keyType);
  public String encryptMK();
  public String decryptMK();
  public String encryptBK(String nodeID);
  public String decryptBK(String bk);
  public String encryptWK(String nodeID,String wk);
  public String decryptWK(String nodeID,String wk);
  public String encryptData(String srcString,int iLen,int keysign,int algorithm);
  public String decryptData(String srcString,int iLen,int keysign,int algorithm);
  public byte[] encryptData(byte[] src,int iLen,int keysign,int algorithm);
  public byte[] decryptData(byte[] src,int iLen,int keysign,int algorithm);
  /**
   * 当前的主密钥.有效的、密文.
   */
  public String getMK();

  public String getBK();
}
