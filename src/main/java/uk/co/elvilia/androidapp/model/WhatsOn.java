/*
 * Carries an optional listing category as an Integer, left null by the no-argument constructor.
 */
package uk.co.elvilia.androidapp.model;

public class WhatsOn {
    public static enum WhatsOnTypes {
        TOP,
        NEW,
        SOON,
        RECOMMENDED
    }

    public Integer whatsOnType = null;

    public WhatsOn (){}

    public WhatsOn(Integer whatsOnType){
        this.whatsOnType = whatsOnType;
    }

}
