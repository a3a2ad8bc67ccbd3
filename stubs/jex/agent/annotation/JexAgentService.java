// Stand-in for the JEX framework's annotation.
package jex.agent.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** A service of the agent server, found by its id (a request's SVC_ID). */
@Retention(RetentionPolicy.RUNTIME)
public @interface JexAgentService {
	String id();

	String name() default "";
}
