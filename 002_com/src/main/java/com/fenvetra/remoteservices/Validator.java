package com.fenvetra.remoteservices;

/** Any object that wishes to verify some value may implement this interface. */
public interface Validator {

    /** Validates the value, reporting results to the accumulator.
     *
     * @param accum The accumulator interface to accept fail/pass messages.
     * @param value the value to validate.
     */
    void validate(MessageAccumulator accum, String value);
}
