package com.brasano.map.hotel.task

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.brasano.map.MapActivity
import kotlinx.coroutines.flow.collect

class HousekeepingChecklistFragment : Fragment() {

   /**
    * Resolved through the host activity on every access, so the host must implement
    * HasHousekeepingTaskVm or this cast throws.
    */
   private val vm: HousekeepingTaskVm
      get() = (requireActivity() as HasHousekeepingTaskVm).housekeepingTaskVm

   override fun onCreateView(
      inflater: LayoutInflater,
      container: ViewGroup?,
      savedInstanceState: Bundle?,
   ): View {
      // The component and its collectors live as long as this view, so a recreated view gets
      // its own and the old ones end with the old view.
      val scope = viewLifecycleOwner.lifecycleScope
      val component = HousekeepingChecklistComponent(requireContext(), scope)
      // Any checklist intent marks the map as having user changes; the host must also be a
      // MapActivity.
      scope.launchWhenStarted {
         component.intents
            .collect {
               (requireActivity() as MapActivity).userPerformedChanges = true
            }
      }
      scope.launchWhenStarted {
         vm.bindChecklist(component.intents)
            .collect {
               component.states.value = it
            }
      }
      return component.view
   }

}
