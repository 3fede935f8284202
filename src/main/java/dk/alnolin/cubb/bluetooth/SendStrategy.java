/*
 * Names the ways writes can be acknowledged. parse matches the exact, case-sensitive names and
 * returns null for any other string, which ConnectionOptions logs before keeping its previous
 * strategy.
 */
package dk.alnolin.cubb.bluetooth;

enum SendStrategy
{
    NoAck,
    SoftAck,
    HardAck;

    public static SendStrategy parse(String strategyString)
    {
        switch (strategyString)
        {
            case "NoAck": return NoAck;
            case "SoftAck": return SoftAck;
            case "HardAck": return HardAck;
            default: return null;
        }
    }
}
