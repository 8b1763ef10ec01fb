@echo off
java -jar "%~dp0target\omwsupdate.jar" %*
