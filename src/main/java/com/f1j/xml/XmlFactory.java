package com.f1j.xml;

import com.f1j.xml.parsers.DocumentFactory;
import com.f1j.xml.xslt.XmlTransformer;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.Obj;

/**
 * Makes the XSLT transformer and the XML document factory, loaded by name through the Mapper
 * (entries 56 and 64) so that the XML classes are needed only when XML is used.
 */
public class XmlFactory extends Obj
{
    /**
     * Fails with code 58 when no transformer can be made.
     */
    public XmlTransformer createTransformer() throws F1Exception
    {
        return (XmlTransformer) create((short) 56, (short) 58);
    }

    /**
     * Fails with code 75 when no document factory can be made.
     */
    public DocumentFactory createDocumentFactory() throws F1Exception
    {
        return (DocumentFactory) create((short) 64, (short) 75);
    }

    private static Object create(short classId, short error) throws F1Exception
    {
        try
        {
            return Obj.getMapperInstance(classId);
        }
        catch (F1Exception e)
        {
            // An F1Exception from the Mapper keeps its own code; any other failure, including a
            // class that cannot be loaded, becomes the code given here.
            throw e;
        }
        catch (Throwable t)
        {
            throw new F1Exception(error);
        }
    }
}
