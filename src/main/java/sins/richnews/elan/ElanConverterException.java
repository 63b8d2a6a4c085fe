package sins.richnews.elan;

/**
 * Indicates that there is a problem in the format of the Elan file that we
 * are trying to convert.
 */
class ElanConverterException extends Exception {
    /**
     * Carries only a message, with no underlying cause.
     */
    ElanConverterException(String message){
        super(message);
    }
}
