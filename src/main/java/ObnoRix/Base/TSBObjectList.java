package ObnoRix.Base;

/** A list of objects. */
public class TSBObjectList extends ArrayList
{
}
