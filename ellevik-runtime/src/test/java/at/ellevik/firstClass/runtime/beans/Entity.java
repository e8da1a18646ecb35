/*
 * Unannotated base class whose id and name fields Address inherits.
 */
package at.ellevik.firstClass.runtime.beans;

public class Entity {
    protected String id;
    public String name;
}
