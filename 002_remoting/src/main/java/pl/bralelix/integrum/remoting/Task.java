/*
 * Contract for anything that hands out its items as a set.
 */
package pl.bralelix.integrum.remoting;

import java.util.Set;

public interface Task <T>{
    Set <T> GetInfo();
}
