<?xml version="1.0" encoding="ISO-8859-1" ?>
<!DOCTYPE helpset PUBLIC "-//Sun Microsystems Inc.//DTD JavaHelp HelpSet Version 2.0//EN" "http://java.sun.com/products/javahelp/helpset_2_0.dtd">
<!-- The help set that the Designer's help command (242) opens: its map, a contents view and one page. -->
<helpset version="2.0">
  <title>Designer Help</title>
  <maps>
    <homeID>designer</homeID>
    <mapref location="F1HelpMap.jhm"/>
  </maps>
  <view>
    <name>TOC</name>
    <label>Contents</label>
    <type>javax.help.TOCView</type>
    <data>F1HelpTOC.xml</data>
  </view>
</helpset>
