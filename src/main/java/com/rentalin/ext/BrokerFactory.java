package com.rentalin.ext;

import java.net.URL;

/** Use this class to create brokers to various snaplet frameworks.<p>
  Snaplets can use this class to create instances of the 
  <code>FrameworkBroker</code> interface.
  For example, the follwing code fragment creates a broker:
  <pre>
    URL location = ...
    FrameworkBroker broker = BrokerFactory.createBroker(location);
  </pre>    
*/
public class BrokerFactory {    
    
    /** Creates a FrameworkBroker for the snaplet framework at the given location.
      
            @param location The location of the snaplet framework.
            @return An instance of the <code>FrameworkBroker</code> interface.*/ 
    public static FrameworkBroker createBroker(URL location) {
        return new FrameworkBrokerProxy(location);
    }
}
