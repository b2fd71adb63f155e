/* An example caller of the library: it drives the snaplet framework at the URL
   given as its argument and prints what each step gives back. */
package com.rentalin.ext.example;

import com.rentalin.ext.BrokerFactory;
import com.rentalin.ext.FrameworkBroker;
import com.rentalin.ext.FrameworkException;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;

public class BrokerExample {

    public static void main(String[] args) throws IOException {
        // args[0] must hold the framework's base URL; with no argument this throws
        // ArrayIndexOutOfBoundsException, and a malformed URL throws MalformedURLException, an
        // IOException, before any framework call.
        FrameworkBroker broker = BrokerFactory.createBroker(new URL(args[0]));
        // ArrayList serves as the snaplet class because it has a public no-argument constructor,
        // which is what the two-argument createSnaplet needs.
        String className = "java.util.ArrayList";
        String name = "shopping";
        try {
            System.out.println("framework version: " + broker.getFrameworkVersion());
            broker.createSnaplet(className, name);
            System.out.println("created " + name + " of " + className);
            System.out.println("add bread: " + broker.invoke(name, "add", new Object[] {"bread"}));
            System.out.println("add milk: " + broker.invoke(name, "add", new Object[] {"milk"}));
            // A null argument array stands for a call with no arguments; after the two adds above
            // the list holds two items, so this prints 2.
            System.out.println("size: " + broker.invoke(name, "size", null));
            System.out.println("toString: " + broker.invoke(name, "toString", null));
            System.out.println("registered: " + Arrays.toString(broker.getRegisteredSnaplets(className)));
            broker.startSnaplet(name);
            System.out.println("started " + name);
            broker.stopSnaplet(name);
            System.out.println("stopped " + name);
            System.out.println("help URL: " + broker.getSnapletHelpURLString(name, "index.html"));
            // Per the interface, unregistering also stops the snaplet, and the listing printed
            // next shows whether shopping is gone from its class.
            broker.unRegisterSnaplet(name);
            System.out.println("unregistered " + name
                + ", registered: " + Arrays.toString(broker.getRegisteredSnaplets(className)));
        } catch (FrameworkException e) {
            // A framework error ends the run at the failing step with its message printed; an
            // IOException is not caught here and leaves main.
            System.out.println("framework error: " + e.getMessage());
        }
    }
}
