package cz.taldeno.locusaddon;

/**
 * Exception should be used if no caches was loaded.
 */
public class NoCachesFoundException extends Exception {
    private static final long serialVersionUID = -4847204981750545340L;

    public NoCachesFoundException() {
        super();
    }
}
