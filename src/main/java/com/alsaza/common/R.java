package com.alsaza.common;

public final class R
{

}
