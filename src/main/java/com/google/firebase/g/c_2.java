package com.google.firebase.g;

/**
 * Stateless factory kept as a single instance; it builds b_2 from the container's f set and d.b().
 */
final class c_2 implements com.google.firebase.components.g
{
    private static final c_2 a;
    
    static {
        a = new c_2();
    }
    
    private c_2() {
    }
    
    public static com.google.firebase.components.g a() {
        return c_2.a;
    }
    
    @Override
    public Object a(final com.google.firebase.components.e container) {
        return new b_2(container.b(f.class), d.b());
    }
}
