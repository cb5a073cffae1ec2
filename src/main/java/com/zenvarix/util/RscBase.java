/*
 * Reads localized resources from packed record strings. getResourceData, supplied by each concrete
 * subclass, yields for an id a string of records: one char of type, two 16-bit chars holding the
 * low and high halves of the length, then that many chars of value. findResourceByKey returns the
 * first value of a requested type, and the typed getters build on it, turning values into strings,
 * lines, single chars, byte arrays or text, action and weighted-character objects; a few also
 * collect type-4 or type-7 values from a second id. getResources finds or creates the instance for
 * a locale, looking first in the group and then in a shared cache.
 */
package com.zenvarix.util;

public abstract class RscBase extends LocaleObj implements RecordReader
{
  protected RscBase(int language) 
  {
    super(language, 0, 0);
  }

  public String format(int id, String arg1) 
  {
    return format(id,arg1,null,null);
  }

  public String format(int id, String arg1, String arg2)
  {
    return format(id,arg1,arg2,null);
  }

  public String format(int id, String arg1, 
                               String arg2, String arg3)
  {
    // The text comes from getString, so a missing id formats as an empty string.
    String resource = getString(id);
    return formatMessage(resource, arg1, arg2, arg3);
  }

  /**
   * Copies resource, replacing %1, %2 and %3 with the arguments and %% with a single %. Any other
   * char after % is dropped together with the %, and a % that is the last char is kept. Example:
   * "%1 of %2 (100%%)" with "3" and "7" gives "3 of 7 (100%)".
   */
  public static String formatMessage(String resource,
                                     String arg1, 
                                     String arg2, 
                                     String arg3)
  {
      BaseFormat formatted = new BaseFormat();
      
      int end = resource.length();
      for(int i=0; i<end; i++)
      {
          char c = resource.charAt(i);
          if(c == '%' && i < end-1)
          {
              i++;
              int ntoken = resource.charAt(i);

              switch(ntoken)
              {
              case '%':
                  // Room for one char is reserved before writing straight into chars and bumping
                  // length.
                  formatted.ensureCapacity(1);
                  formatted.chars[formatted.length++] = '%';
                  break;
                  
              case '1':
                  formatted.append(arg1);
                  break;
              
              case '2':
                  formatted.append(arg2);
                  break;
              
              case '3':
                  formatted.append(arg3);
                  break;
              
              default:
                  break;
              }
          }
          else
          {
              formatted.ensureCapacity(1);
              formatted.chars[formatted.length++] = c;
          }
      }
      
      return formatted.toString();
  }

  /**
   * Takes the type-10 value unpacked by toBytes; a missing or empty value gives null.
   */
  public byte[] getBlob(int id) 
  {
    String resource = findResource((short) 10, id);
    return resource != null && resource.length() >= 1 ?
      toBytes(resource) : null;
  }

  /**
   * Each char becomes two bytes, low byte first, so the result is twice the string's length; the
   * char 0x0201 becomes 0x01 then 0x02.
   */
  public static byte[] toBytes(String resource)
  {
      int bytelen = resource.length() * 2;
      byte[] bytes = new byte[bytelen];

      for(int i=0; i<bytelen; i+=2)
      {
          char c = resource.charAt(i >> 1);
          bytes[i] = (byte)(c & 0xff);
          bytes[i+1] = (byte)((c & 0xff00) >> 8);
      }

      return bytes;
  }

  public char getCharResource(int id)
  {
    return parseChar(getResourceData(id));
  }

  /**
   * First char of the type-2 value, or char 0 when the value is missing or empty.
   */
  public char parseChar(String data) 
  {
    String resource = findResourceByKey((short) 2, data);
    return resource != null && resource.length() >= 1 ?
      resource.charAt(0) : (char)0;
  }

  public CharSymbol getWeightedChar(Group resourceGroup, int id)
  {
    // Looks up the weight table for the group's UI locale, or for locale 0 when the group is null.
    WeightTable weights =
        WeightTable.forLocale(resourceGroup,
                              resourceGroup == null ? 0 :
                              resourceGroup.getUILocale());

    return parseWeightedChar(weights, getResourceData(id));
  }

  public CharSymbol getWeightedChar(WeightTable weights, int id)
  {
    return parseWeightedChar(weights, getResourceData(id));
  }

  /**
   * Gives null rather than a CharSymbol when the type-2 value is missing or empty.
   */
  public CharSymbol parseWeightedChar(WeightTable weights, String data)
  {
    String resource = findResourceByKey((short) 2, data);
    return resource != null && resource.length() >= 1 ?
      new CharSymbol(weights, resource.charAt(0)) : null;
  }

  public LocalizedText2 getLocalizedText(int stringId, int arrayId)
  {
    return parseLocalizedText(getResourceData(stringId),
                              getResourceData(arrayId));
  }

  /**
   * Scans arrayData with the same record layout as findResourceByKey, but keeps the first two
   * type-4 values and stops once both are found; the text itself is the type-3 value of data.
   * Array values that are not found stay null, as does the whole scan when arrayData is null.
   */
  public LocalizedText2 parseLocalizedText(String data, String arrayData)
  {
    String arrayValue1 = null;
    String arrayValue2 = null;

    if(arrayData != null)
    {
      int end = arrayData.length();
      int begin = 0;

      while(begin + 2 < end && arrayValue2 == null)
      {
        /* Decode value entry */
        char begType = arrayData.charAt(begin++);
        char lenLoWord = arrayData.charAt(begin++);
        int length = 
          lenLoWord | (arrayData.charAt(begin++) << 16);

        if(begType == 4)
        {
          if(arrayValue1 == null)
          {
            arrayValue1 = arrayData.substring(begin, begin+length);
          }
          else
          {
            arrayValue2 = arrayData.substring(begin, begin+length);
          }
        }
        // Every record is skipped by its length, whether or not its type matched.
        begin += length;
      }
    }
    return new
      LocalizedText2(this, findResourceByKey((short) 3, data),
                     arrayValue1, arrayValue2);
  }

  /** A 1x1 transparent GIF image: the blank placeholder for a missing image entry. */
  private static final byte[] s_blankImage = {
    0x47, 0x49, 0x46, 0x38, 0x39, 0x61, 0x01, 0x00, 0x01, 0x00, (byte) 0x80, 0x00, 0x00, 0x00, 0x00,
    0x00, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x21, (byte) 0xF9, 0x04, 0x01, 0x00, 0x00, 0x00,
    0x00, 0x2C, 0x00, 0x00, 0x00, 0x00, 0x01, 0x00, 0x01, 0x00, 0x00, 0x02, 0x02, 0x44, 0x01, 0x00,
    0x3B
  };

  /**
   * A missing or empty entry gives a blank image, so callers that show it can go on.
   */
  public byte[] getRawBytesResource(int id)
  {
    // Takes the type-5 value unpacked by toBytes. The placeholder is cloned, so a caller writing
    // into the returned bytes leaves the shared table unchanged.
    String resource = findResource((short) 5, id);
    return resource != null && resource.length() >= 1 ?
      toBytes(resource) : s_blankImage.clone();
  }

  public String getFirstLineResource(int id) 
  {
    return firstLine(getResourceData(id));
  }

  /**
   * The type-1 value up to its first '\n', the whole value when it has none, and null when the
   * value is missing.
   */
  public String firstLine(String data) 
  {
    String value = getStringValue(data);
    if(value != null)
    {
      int malloc = value.indexOf('\n');
      if(malloc >= 0)
      {
        return value.substring(0,malloc);
      }
    }
    return value;
  }

  public String getSecondLineResource(int id) 
  {
    return secondLine(getResourceData(id));
  }

  /**
   * Returns the text between the first and second '\n', or everything after the first '\n' when
   * there is no second one; with no '\n', or when the second '\n' directly follows the first, the
   * whole value is returned, and null when the entry is missing.
   */
  public String secondLine(String data) 
  {
    String value = getStringValue(data);
    int malloc = value == null ? -1 : value.indexOf('\n');
    if(malloc >= 0)
    {
      /* Everything following the first '\n' */
      String rest = value.substring(malloc +1);

      int next = rest.indexOf('\n');
      if(next < 0)
      {
        return rest;
      }
      // Example: "a\nb\nc" gives "b", "a\nb" gives "b", and "a\n\nc" falls through to the whole
      // value.
      if(next > 0)
      {
        /* Keep only the text up to the next '\n' */
        return rest.substring(0,next);
      }
    }
    return value;
  }

  public String getStringValue(String data) 
  {
    // Plain string values are stored under type 1.
    return findResourceByKey((short) 1, data);
  }
  
  /**
   * A missing entry gives an empty string, so callers can go on with it.
   */
  public String getString(int id) 
  {
    String value = getStringValue(getResourceData(id));
    return value == null ? "" : value;
  }

  public LocalizedAction getAction(int messageId, int arrayId)
  {
    return parseLocalizedAction(getResourceData(messageId),
                                getResourceData(arrayId));
  }

  /**
   * Same two-value scan as parseLocalizedText, keeping type-7 values instead, with the message
   * taken from the type-6 value of data.
   */
  public LocalizedAction parseLocalizedAction(String data, String arrayData)
  {
    String arrayValue1 = null;
    String arrayValue2 = null;

    if(arrayData != null)
    {
      int end = arrayData.length();
      int begin = 0;

      while(begin + 2 < end && arrayValue2 == null)
      {
        /* Decode value entry */
        char begType = arrayData.charAt(begin++);
        char lenLoWord = arrayData.charAt(begin++);
        int length = 
          lenLoWord | (arrayData.charAt(begin++) << 16);

        if(begType == 7)
        {
          if(arrayValue1 == null)
          {
            arrayValue1 = arrayData.substring(begin, begin+length);
          }
          else
          {
            arrayValue2 = arrayData.substring(begin, begin+length);
          }
        }
        begin += length;
      }
    }
    return new
      LocalizedAction(findResourceByKey((short) 6, data),
                      arrayValue1, arrayValue2);
  }

  /**
   * findResourceByKey treats a null result from here as a record string with no entries.
   */
  public abstract String getResourceData(int id);

  /**
   * An entry of a resource table, decoded; null when the index lies outside the table (so an
   * empty table, whose texts stay hidden, reads as absent everywhere).
   */
  protected static String resourceEntry(String[] table, int index)
  {
    return index >= 0 && index < table.length ? StringDecoder.decode(table[index]) : null;
  }

  /**
   * The lookup behind each package's Resources.getResources(Group, int): the instance the group
   * holds for objectType, else the one cached for the locale, else a new instance of the localized
   * form of rscClass (a plain rscClass when that fails), which is cached; an instance not held by
   * the group is added to it. Locale 0 means the default locale.
   */
  protected static RscBase getResources(Group group, int lcid, int objectType,
                                        LocaleObjCache cache, Class rscClass)
  {
    // Locale 0 is resolved first, so the group lookup, the cache key and m_lcidUI all use the same
    // real locale.
    if(lcid == 0)
    {
      lcid = Locale.s_localeInfoFactory.getDefault();
    }
    // An instance held by the group is returned at once, without touching the cache.
    LocaleObj localeObj = group == null ? null : group.getLocaleObj(objectType, 0, lcid);
    if(localeObj != null)
    {
      return (RscBase) localeObj;
    }
    RscBase resources;
    // Holding the cache's lock across the get and the add means two callers here for the same
    // locale cannot both create an instance.
    synchronized(cache)
    {
      resources = (RscBase) cache.get(0, lcid);
      if(resources == null)
      {
        try
        {
          resources = (RscBase) Locale.createLocalizedInstance(rscClass, lcid);
        }
        catch(Throwable e)
        {
          // Any failure while building the localized form, Errors included, falls back to a plain
          // rscClass instance.
          resources = newPlainInstance(rscClass);
        }
        // The resolved locale is stored before the instance is cached.
        resources.m_lcidUI = lcid;
        cache.add(resources);
      }
    }
    if(group != null)
    {
      group.addLocaleObj(resources);
    }
    return resources;
  }

  /** rscClass is a public class with a public no-argument constructor, so this cannot fail. */
  private static RscBase newPlainInstance(Class rscClass)
  {
    // The reflective checked exceptions are rethrown as the matching linkage Errors, so callers
    // need no throws clause.
    try
    {
      return (RscBase) rscClass.newInstance();
    }
    catch(InstantiationException e)
    {
      throw new InstantiationError(e.getMessage());
    }
    catch(IllegalAccessException e)
    {
      throw new IllegalAccessError(e.getMessage());
    }
  }

  public String findResource(short type, int id)
  {
    return findResourceByKey(type, getResourceData(id));
  }

  /**
   * Walks the records from the start and returns the value of the first one whose type equals
   * type, or null when data is null or no record matches. The loop runs only while at least the
   * three header chars remain. Example: data of chars 1, 2, 0 followed by "hi", asked for type 1,
   * gives "hi".
   */
  public String findResourceByKey(short type, String data) 
  {
      if(data != null)
      {
          int end = data.length();
          int begin = 0;

          while(begin + 2 < end)
          {
              /* Decode value entry: type, low word and high word of the length, then the value */
              short begType = (short) data.charAt(begin++);
              char lengthLoWord = data.charAt(begin++);
              int length =
                  lengthLoWord | (data.charAt(begin++) << 16);

              if(begType == type)
              {
                  // A length running past the end of data makes substring throw
                  // StringIndexOutOfBoundsException.
                  return data.substring(begin, begin+length);
              }

              begin += length;
          }
      }
      return null;
  }

  public StringRunReader getTextRef(int id) 
  {
    // Takes the type-9 value; a missing value reaches StringRunReader as null.
    return newTextRef(findResource((short) 9, id));
  }

  public StringRunReader newTextRef(String data) 
  {
    return new StringRunReader(data);
  }

  public LocalizedText getWeightedString(Group resourceGroup, int id) 
  {
      WeightTable weights = 
          WeightTable.forLocale(resourceGroup,
                                resourceGroup == null ? 0 :
                                resourceGroup.getUILocale());
      return parseWeightedString(weights,  getResourceData(id));
  }
 
  public LocalizedText getWeightedString(WeightTable weights, int id) 
  {
    return parseWeightedString(weights,  getResourceData(id));
  }

  public LocalizedText parseWeightedString(WeightTable weights, String data)
  {
    // The type-1 value, which is null when missing, is wrapped together with the weights.
    return new LocalizedText(weights,
                             findResourceByKey((short) 1, data));
  }

  /**
   * First handles each existing '&' through fill, then, unless the accelerator is '\0', puts an
   * '&' before the first char equal to it, else before the first char equal ignoring case, else
   * appends " (&" plus the accelerator and ")". Example: for "Open" and 'P' there is no exact 'P',
   * so the second pass picks index 1, the 'p'; with 'z' neither pass finds it and " (&z)" is added
   * at the end.
   */
  public static String addAccelerator(String nonFormattedString,
                                      char accelerator)
  {
      BaseFormat formatted = new BaseFormat(nonFormattedString);

      // double any existing &
      for(int i=0; i<formatted.length; i++) {
          char c = i < formatted.length ? formatted.chars[i] : '\0';
          // The i++ passed to fill also steps the loop past the position just handled.
          if(c == '&')
              formatted.fill('&', i++,1);
      }

      if(accelerator != '\0') {
          int pos = 0;
          for(pos=0; pos < formatted.length; pos++) {
            if((pos < formatted.length ? formatted.chars[pos] : '\0') == accelerator)
                break;
          }

          // The case-insensitive pass runs only when no exact match was found.
          if(pos >= formatted.length) {
              for(pos=0; pos < formatted.length; pos++) {
                  if(Character.toUpperCase((pos < formatted.length ? formatted.chars[pos] : '\0')) ==
                     Character.toUpperCase(accelerator))
                      break;
              }
          }

          if(pos < formatted.length)
              formatted.insert('&', pos);
          else {
              formatted.append(" (&");
              formatted.ensureCapacity(1);
              formatted.chars[formatted.length++] = accelerator;
              formatted.ensureCapacity(1);
              formatted.chars[formatted.length++] = ')';
          }
      }

      return formatted.toString();
  }
}
