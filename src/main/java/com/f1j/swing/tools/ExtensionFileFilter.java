package com.f1j.swing.tools;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
* This is a {@link javax.swing.filechooser.FileFilter} which filters files
* based on their filename extensions.
*
* <p>Extensions can be wildcard asterisks, which will accept all files.</p>
*
*/
public class ExtensionFileFilter extends FileFilter {
	private String[] extensions;
	private String description;
    private short flags;

    public ExtensionFileFilter(String extension, String description)
    {
        this( extension, description, (short)0);
    }

    /**
	*
	* @param extension The extension to match against
	* @param description The descrition of the filter, shown in the list of filter types.
    * @param flags
	*/
    public ExtensionFileFilter(String extension, String description, short flags)
	{
        this( new String[]{extension}, description, flags);
	}

    /**
	*
	* @param extensions The list of extensions to match against
	* @param description The description of the filter, shown in the list of filter types.
    * @param flags
	*/
    public ExtensionFileFilter(String[] extensions, String description, short flags)
	{
		this.extensions = extensions;
        final int extLen = this.extensions.length;
        if(extLen > 0)
        {
            // Appends the patterns to the label. With "Text" and {"txt","csv"} the result is "Text
            // (*.txt; *.csv)". An empty array leaves the description unchanged.
            description = new StringBuffer( String.valueOf( description)).append( " (").toString();
            for( int i = 0; i < extLen; i++)
            {
                description = new StringBuffer( description).append( "*.").append( this.extensions[i]).toString();
                if( i < extLen-1)
                    description = new StringBuffer( description).append( "; ").toString();
            }
            description = new StringBuffer( description).append( ")").toString();
        }
		this.description = description;
        this.flags = flags;
	}

	/**
	* Will accept either directories or files which match at least one of the extensions
	* on the list of extensions for this filter.
	*
	* @see javax.swing.filechooser.FileFilter#accept(File)
	**/
	public boolean accept(File file)
	{
		if(file != null)
		{
			if (file.isDirectory())
			{
				return true;
			}
			String extension = getFileExtension(file);
			return matchesExtension(extension);
		}
		else
		{
			return false;
		}
	}


	/**
	* Returns the description of this filter. This is shown in the
	* list of options for filter extension types
	*
	* @see javax.swing.filechooser.FileFilter#getDescription()
	*/
	public String getDescription()
	{
        return description;
    }

    /**
	*
	* @param offset The offset of the extension to get
	* @return Returns the extension at the specified offset
	*/
    public String getExtension( int offset)
    {
        // The stored extension has no dot, so one is added here; for "txt" this returns ".txt".
        return new StringBuffer( ".").append( extensions[offset]).toString();
    }

    /**
	* Returns the extension for the supplied java.io.File.
	*
	* @param file The file which will be taksen the extension of.
	* @return A String containing the extension for the file,
	*  or null if there is no extension.
	*/
	private String getFileExtension(File file)
	{
		String fileName = file.getName();
        int lastIndex = fileName.lastIndexOf('.');
        // A leading dot, as in ".profile", or a trailing dot gives no extension. Otherwise the
        // extension is lowercased.
        if ((lastIndex > 0) && (lastIndex < (fileName.length() - 1)))
		{
			return fileName.substring(lastIndex+1).toLowerCase();
		}
		else
		{
			return null;
		}
	}

	/**
	*
	* @return The number of extensions in this filter.
	*/
	public int getExtensionCount()
	{
		return extensions.length;
	}

    public short getFlags()
    {
        return flags;
    }

	/**
 	* Private helper method for accept method
	* @param fileExtension The extension to match extension with
	* @return true iff fileExtension matches some extension in list.
	**/
	private boolean matchesExtension(String fileExtension)
	{
        // A file without an extension matches only the "*" wildcard. Other extensions are compared
        // ignoring case.
        boolean acceptAll = fileExtension == null;
		
		for (int i = 0; i < extensions.length; i++)
		{
			String extension = extensions[i];
			
			if (extension.equals("*")) 
			{
				return true;
			}
			
			if (!acceptAll && extension.equalsIgnoreCase(fileExtension))
			{
				return true;
			}
		}		
		return false;
	}

}
