package ObnoRix.Examples;

import ObnoRix.Base.TNotifyEvent;
import ObnoRix.PGP.TElPGPEnvelopingStream;
import ObnoRix.PGP.TSBPGPReadEvent;
import ObnoRix.PGP.TSBPGPWriteEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Date;

/** Wraps a file into an OpenPGP literal data packet: PGPWrapFile input-file output-file */
public class PGPWrapFile
{
	public static void main(String[] args) throws IOException
	{
		if (args.length != 2)
		{
			System.err.println("usage: PGPWrapFile input-file output-file");
			System.exit(2);
		}
		File inFile = new File(args[0]);
		boolean[] done = {false};
		try (FileInputStream in = new FileInputStream(inFile); FileOutputStream out = new FileOutputStream(args[1]))
		{
			TElPGPEnvelopingStream s = new TElPGPEnvelopingStream();
			s.setFilename(inFile.getName());
			s.setTimestamp(new Date(inFile.lastModified()));
			s.setOnRead(new TSBPGPReadEvent((Sender, UserData, Buffer, MaxSize, Written, Last) -> {
				try
				{
					int n = in.read(Buffer[0], 0, MaxSize);
					Written[0] = Math.max(n, 0);
					Last.Value = n < 0;
				}
				catch (IOException e)
				{
					throw new UncheckedIOException(e);
				}
			}));
			s.setOnWrite(new TSBPGPWriteEvent((Sender, UserData, Buffer, Index, Size) -> {
				try
				{
					out.write(Buffer, Index, Size);
				}
				catch (IOException e)
				{
					throw new UncheckedIOException(e);
				}
			}));
			s.setOnFinish(new TNotifyEvent(Sender -> done[0] = true));
			s.start();
			while (!done[0])
				s.dataAvailable();
		}
		System.out.println("Wrote " + args[1]);
	}
}
