/*
 * Bean with a companion but no change support; it ends the address.country.code chain.
 */
package at.ellevik.firstClass.runtime.beans;

import at.ellevik.firstClass.runtime.annotations.FirstClassSupport;

@FirstClassSupport
public class Country {
    private String code;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
