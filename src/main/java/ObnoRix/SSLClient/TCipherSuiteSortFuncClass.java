package ObnoRix.SSLClient;

import java.util.Comparator;

/** Orders TElCipherSuiteSortHelper items by the owner's suite priority, highest first; equal ones keep table order. */
public class TCipherSuiteSortFuncClass implements Comparator<Object>
{
	@Override
	public int compare(Object A, Object B)
	{
		TElCipherSuiteSortHelper a = (TElCipherSuiteSortHelper) A, b = (TElCipherSuiteSortHelper) B;
		return Integer.compare(b.FOwner.getCipherSuitePriority(b.FIndex), a.FOwner.getCipherSuitePriority(a.FIndex));
	}
}
