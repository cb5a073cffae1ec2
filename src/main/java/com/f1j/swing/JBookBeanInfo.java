/*
 * Describes the JBook bean to builder tools: a descriptor with its customizer, names and text from
 * resources, 16x16 and 32x32 colour icons, and the fileName and border properties. Each class is
 * loaded by name the first time it is needed and cached in a static field.
 */
package com.f1j.swing;

import com.f1j.stdgui.Resources;
import com.zenvarix.util.Locale;
import com.zenvarix.util.RscBase;

import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

/**
 * Bean information for JBook.
 */
public class JBookBeanInfo extends SimpleBeanInfo
{
	static Class jBookClass;
	static Class jBookCustomizerClass;

	public JBookBeanInfo()
	{
		super();

		// Runs before getBeanDescriptor, which reads its default locale from
		// Locale.s_localeInfoFactory.
		Locale.setDefaultLocaleInfoFactory();
	}

	public BeanDescriptor getBeanDescriptor()
	{
		BeanDescriptor bDesc;

		try
		{
			// If either class is missing, loadClass throws NoClassDefFoundError, which the
			// Throwable catch takes; the fallback then describes JBook without a customizer.
			bDesc = new BeanDescriptor(
				jBookClass != null
					? jBookClass
					: (jBookClass = loadClass(
							 "com.f1j.swing.JBook")),
				jBookCustomizerClass != null
					? jBookCustomizerClass
					: (jBookCustomizerClass = loadClass(
							 "com.f1j.swing.JBookCustomizer")));
		}
		catch (Throwable t)
		{
			// Without the customizer, describe the bean class alone.
			bDesc = new BeanDescriptor(
				jBookClass != null
					? jBookClass
					: (jBookClass = loadClass("com.f1j.swing.JBook")));
		}

		// Two different Resources classes are used: the bean name comes from rsc, and the display
		// name and short description come from localeString.
		RscBase localeString = Resources.getResources(null,
			Locale.s_localeInfoFactory.getDefault());
		RscBase rsc = com.zenvarix.util.Resources.getResources(null,
			Locale.s_localeInfoFactory.getDefault());

		bDesc.setName(rsc.getString(166));
		bDesc.setDisplayName(localeString.getString(443));
		bDesc.setShortDescription(localeString.getString(444));

		bDesc.setValue("hidden-state", Boolean.TRUE);

		return (bDesc);
	}

	public java.awt.Image getIcon(int iconKind)
	{
		switch (iconKind)
		{
			case BeanInfo.ICON_COLOR_16x16:
			{
				return (JBookIcons.icon16x16);
			}

			case BeanInfo.ICON_COLOR_32x32:
			{
				return (JBookIcons.icon32x32);
			}

			// Monochrome and any other icon kinds get null, meaning no icon of that kind.
			default:
				return (null);
		}
	}

	public PropertyDescriptor[] getPropertyDescriptors()
	{
		PropertyDescriptor pDescs[];

		try
		{
			pDescs = new PropertyDescriptor[]{new PropertyDescriptor(
				"fileName", jBookClass != null
					? jBookClass
					: (jBookClass = loadClass("com.f1j.swing.JBook"))),
				new PropertyDescriptor("border", jBookClass != null
					? jBookClass
					: (jBookClass = loadClass("com.f1j.swing.JBook")))};
		}
		catch( IntrospectionException ie )
		{
			// A null array tells the java.beans Introspector to find the properties by reflection
			// instead.
			pDescs = null;
		}

		return (pDescs);
	}

	static Class loadClass(String cName)
	{
		try
		{
			return(Class.forName(cName));
		}
		catch (ClassNotFoundException e)
		{
			// Turns the checked exception into an Error, so callers need no throws clause.
			throw(new NoClassDefFoundError(e.getMessage()));
		}
	}
}
