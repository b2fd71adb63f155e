/*
 * Holds the constants both sides of the tunnel share: one-byte command codes identifying each
 * broker operation, reply status codes, and the relative name of the tunnel request path.
 */
package com.rentalin.ext;

class TunnelCommands {

    /*==================
      Tunnel Commands
      =================*/
    static final int createSnaplet1 = 100;
    static final int createSnaplet2 = 101;
    static final int createSnaplet3 = 102;
    static final int unRegisterSnaplet = 103;
    static final int getRegisteredSnaplets = 104;
    static final int startSnaplet = 105;
    static final int stopSnaplet = 106;
    static final int invoke = 107;
    static final int enableAutoStart = 108;
    static final int getSnapletHelpURLString = 109;
    static final int getFrameworkVersion = 111;
        

   /*=================
     Reply codes
   ==================*/
   static final int OK = 10;
   static final int ERR = 20;
       
   
   static final String TunnelReq = "JavaEx";
   static final String TunnelRes = "binary/JavaEx";
   static final String TunnelHelp = "WebJavaExHelp_"; 
}
