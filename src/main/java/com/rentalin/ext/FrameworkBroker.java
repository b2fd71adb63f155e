package com.rentalin.ext;

import java.io.IOException;
import java.util.Properties;

/** The interface through which a snaplet drives a snaplet framework.<p>
  Instances are created by <code>BrokerFactory.createBroker</code>.
*/
public interface FrameworkBroker {

    /** Creates a snaplet with its no-argument constructor.

            @param className The class of the snaplet.
            @param instanceName The name the snaplet is registered under.*/
    void createSnaplet(String className, String instanceName)
    throws FrameworkException, IOException;

    /** Creates a snaplet with the constructor that fits the arguments.

            @param className The class of the snaplet.
            @param args The constructor's arguments.
            @param instanceName The name the snaplet is registered under.*/
    void createSnaplet(String className, Object [] args, String instanceName)
    throws FrameworkException, IOException;

    /** Creates a snaplet with the constructor that takes the properties.

            @param className The class of the snaplet.
            @param properties The constructor's properties.
            @param instanceName The name the snaplet is registered under.*/
    void createSnaplet(String className, Properties properties, String instanceName)
    throws FrameworkException, IOException;

    /** Stops a snaplet and removes it from the framework.

            @param className The instance name of the snaplet.*/
    void unRegisterSnaplet(String className)
    throws FrameworkException, IOException;

    /** Lists the registered snaplets of a class.

            @param className The class of the snaplets.
            @return The instance names of the snaplets.*/
    String[] getRegisteredSnaplets(String className)
    throws FrameworkException, IOException;

    /** Turns auto-start on or off for a class of snaplets.

            @param className The class of the snaplets.
            @param state Whether new snaplets of the class start at once.*/
    void enableAutoStart(String className, boolean state)
    throws FrameworkException, IOException;

    /** Starts a snaplet.

            @param className The instance name of the snaplet.*/
    void startSnaplet(String className)
    throws FrameworkException, IOException;

    /** Stops a snaplet.

            @param className The instance name of the snaplet.*/
    void stopSnaplet(String className)
    throws FrameworkException, IOException;

    /** Invokes a method of a snaplet.

            @param className The instance name of the snaplet.
            @param method The name of the method.
            @param args The method's arguments.
            @return The method's result.*/
    Object invoke(String className, String method, Object [] args)
    throws FrameworkException, IOException;

    /** Gives the URL of a snaplet's help content.

            @param className The instance name of the snaplet.
            @param contentName The name of the help content.
            @return The URL of the help content.*/
    String getSnapletHelpURLString(String className, String contentName)
    throws FrameworkException, IOException;

    /** Gives the version of the snaplet framework.

            @return The framework's version.*/
    String getFrameworkVersion() throws IOException;
}
