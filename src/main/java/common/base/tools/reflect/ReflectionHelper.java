package common.base.tools.reflect;

import java.lang.reflect.Method;

/**
 * Fluent call of a public method by name: on(target).type().method(name).invoke(args).
 */
public class ReflectionHelper {
    private Object target;
    private Class<?> type;
    private String methodName;

    public ReflectionHelper on(Object target) {
        this.target = target;
        return this;
    }

    /**
     * Looks the method up on the target's runtime class.
     */
    public ReflectionHelper type() {
        // Needs on() first; a null target throws NullPointerException here.
        type = target.getClass();
        return this;
    }

    public ReflectionHelper method(String name) {
        methodName = name;
        return this;
    }

    /**
     * Invokes the first public method of that name whose parameters take the arguments; a failure
     * is thrown as an IllegalStateException.
     */
    public Object invoke(Object... args) {
        // getMethods lists public methods, inherited ones too, in no fixed order, so when several
        // overloads fit, which one runs is not fixed.
        for (Method m : type.getMethods()) {
            if (m.getName().equals(methodName) && fits(m.getParameterTypes(), args)) {
                try {
                    return m.invoke(target, args);
                } catch (Exception e) {
                    throw new IllegalStateException(methodName + " failed", e);
                }
            }
        }
        throw new IllegalStateException("no method " + methodName + " on " + type.getName());
    }

    private static boolean fits(Class<?>[] params, Object[] args) {
        if (params.length != args.length) {
            return false;
        }
        for (int i = 0; i < params.length; i++) {
            // A null argument fits any parameter, and primitive parameters are not checked;
            // Method.invoke then unboxes or throws IllegalArgumentException, which is reported as
            // IllegalStateException.
            if (args[i] != null && !params[i].isPrimitive() && !params[i].isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }
}
