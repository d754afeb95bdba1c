/*
 * Orders installed package names newest first by the last-modified time of each package's APK
 * file. sortPackageNames reads each time through the PackageManager, queues names by time in a
 * map, sorts the times with bubbleSort, then pulls the names back out in that order. Any exception
 * inside the try returns the input array itself, unsorted.
 */
package com.prinotix.tools.finalmail.globaltheme.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

public final class HttpUtil {

    /**
     * A null array throws NullPointerException at the first line, before the try, so the exception
     * reaches the caller; an empty array comes back unchanged. For example, inputs A (3000), B
     * (5000) and C (5000) give times sorted as 5000, 5000, 3000 and the result B, C, A.
     */
    public static String[] sortPackageNames(Context context, String[] packages) {
        String[] packagesNew = new String[packages.length];
        Long[] installTimes = new Long[packages.length];
        int i = 0;
        int j = 0;
        HashMap<Long, LinkedList<String>> installTimeHashMap = new HashMap<Long, LinkedList<String>>();
        try {
            for (String pkg : packages) {
                PackageManager pm = context.getPackageManager();
                // Throws NameNotFoundException for a name that is not installed. That ends the
                // loop and returns the input order for every package, not just the missing one.
                ApplicationInfo appInfo = pm.getApplicationInfo(pkg, 0);
        		String sourceDir = appInfo.sourceDir;
        		String installTime = new File(sourceDir).lastModified() + "";
                // the own package gets a smaller time so it sorts towards the end
                if(pkg.equals(context.getPackageName()))
                {
                    // Integer division: for example, 8000 becomes 2000, which places this package
                    // after one at 3000.
                    installTime = new File(sourceDir).lastModified()/4 + "";
                }                
                // The map takes a time back to its packages after the times are sorted; packages of
                // equal time queue under it in their input order, so none is lost.
                if(!installTimeHashMap.containsKey(Long.parseLong(installTime)))
                {
                    installTimeHashMap.put(Long.parseLong(installTime), new LinkedList<String>());
                }
                installTimeHashMap.get(Long.parseLong(installTime)).add(pkg);
                installTimes[i] = Long.parseLong(installTime);
                i++;
            }
            
            if(installTimes != null && installTimes.length > 0)
            {
                bubbleSort(installTimes);                
                for(long it : installTimes){
                    // Each time occurs in the sorted array exactly as often as names were queued
                    // under it, so every poll finds a name and all queues end empty.
                    packagesNew[j] = installTimeHashMap.get(it).poll();
                    j++;
                }
                return packagesNew;
            }
            else
            {
                return packages;
            }
        
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        catch (NullPointerException e) {
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        
        return packages;
    }
    

    private static void bubblesort(ArrayList<Long> num) {
        long temp;
        for (int i = 0; i < num.size(); i++) {
            for (int j = num.size() - 1; j > i; j--) {
                if (num.get(j) > num.get(j - 1)) {
                    temp = num.get(j);
                    num.add(j, num.get(j - 1));
                    num.add(j - 1, temp);
                }
            }
        }
    }

	// sorts in descending order, skipping null entries
	private static void bubbleSort(Long[] numbers)
	{
		long temp;
		
		// Each outer pass swaps any larger later value into position i, so after pass i that slot
		// holds the largest remaining value. For example, [3,5,4] becomes [5,3,4] and then
		// [5,4,3].
		for (int i = 0; i < numbers.length; i++)
		{
			for (int j = i + 1; j < numbers.length; j++)
			{
				if(numbers[i] != null && numbers[j] != null)
				{
					if (numbers[i] < numbers[j])
					{
						temp = numbers[i];
						numbers[i] = numbers[j];
						numbers[j] = temp;
					}
				}
			}
		}
	}



}
