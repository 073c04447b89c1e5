package app.ui.helper;

/**
 * Five time units declared from smallest to largest, so ordinal() rises with the length of the
 * unit.
 */
public enum TimeUnit2
{
    Milliseconds,
    Seconds,
    Minutes,
    Hours,
    Days
}
