package ObnoRix.Base;

/** Raised where the licence does not enable the requested functionality. */
public class EElLicenseError extends EObnoRixError
{
	public EElLicenseError(String AMessage)
	{
		super(AMessage);
	}
}
