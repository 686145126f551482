/*
 * Named key with a numeric id drawn from one process-wide counter, so two keys created for the
 * same name still differ by id. forClass derives the name from a class, and describe and toString
 * render the key for logs.
 */
package rpc;

import com.google.common.base.Preconditions;

import java.util.concurrent.atomic.AtomicLong;

public final class TypeKey {
    private final String typeName;
    private final String description;
    private final long id;
    /**
     * Shared by every TypeKey; incrementAndGet makes the first id 1 and keeps ids distinct across
     * threads.
     */
    private static final AtomicLong NEXT_ID = new AtomicLong();

    /**
     * Rejects a null or empty name; the description may be null, which toString then leaves out.
     */
    TypeKey(String typeName, String description, long id){
        Preconditions.checkNotNull(typeName, "typeName");
        Preconditions.checkArgument(!typeName.isEmpty(), "empty type");
        this.typeName = typeName;
        this.description = description;
        this.id = id;
    }

    public static TypeKey forClass(Class cls, String description){
        return create(simpleTypeName(cls), description);
    }

    public static TypeKey create(String typeName, String description){
        return new TypeKey(typeName,description, nextId());
    }

    // Anonymous classes have no simple name, so the name after the package is used.
    private static String simpleTypeName(Class type){
        String name = Preconditions.checkNotNull(type, "type").getSimpleName();
        if(!name.isEmpty())
            return name;
        // For an anonymous class such as pkg.Outer$1, the package name and its dot are cut off,
        // giving Outer$1.
        return type.getName().substring(type.getPackage().getName().length() + 1);
    }

    static long nextId(){
        return NEXT_ID.incrementAndGet();
    }

    public long getId(){
        return this.id;
    }

    public String describe(){
        return this.typeName + "<" + this.id + ">";
    }

    @Override
    public String toString(){
        StringBuilder builder = new StringBuilder();
        builder.append(describe());
        if(this.description != null){
            builder.append(": (");
            builder.append(this.description);
            builder.append(')');
        }

        return builder.toString();
    }
}
