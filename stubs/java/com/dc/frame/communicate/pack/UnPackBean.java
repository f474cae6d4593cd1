// Stand-in for the platform's unpacked-message bean: only named as the return type of the unused UnPackXMLWithBean.unpack.
package com.dc.frame.communicate.pack;

public class UnPackBean {
}
